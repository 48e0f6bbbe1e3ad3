/*
 * Posts the order's current draft to the contact API under its draft id, with surrounding
 * whitespace trimmed from the text.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OutgoingOrderMessage

suspend fun sendOrderMessage(
    api: OrderContactApi, auth: String, order: String,
    draftId: MutableState<String>, draft: MutableState<String>
) {
    api.sendOrderMessage(auth, order, OutgoingOrderMessage(draftId.value, draft.value.trim()))
}
