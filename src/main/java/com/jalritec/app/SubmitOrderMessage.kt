/*
 * Sends the draft through sendOrderMessage and updates the caller's Compose state from the
 * outcome: success resets the draft, failure sets a user-facing error.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import java.util.UUID

suspend fun submitOrderMessage(
    api: OrderContactApi, auth: String, order: String,
    draftId: MutableState<String>, draft: MutableState<String>,
    change: MutableIntState, error: MutableState<String?>, sending: MutableState<Boolean>
) {
    contactResult { sendOrderMessage(api, auth, order, draftId, draft) }
        .onSuccess {
            // Clear the draft and start a new one under a fresh id
            draft.value = ""
            draftId.value = UUID.randomUUID().toString()
            // Increments the shared change counter once per delivered message.
            change.intValue = change.intValue + 1
        }.onFailure { error.value = "No se pudo enviar el mensaje. Inténtalo de nuevo." }
    // Runs after either outcome, so the sending flag always clears.
    sending.value = false
}
