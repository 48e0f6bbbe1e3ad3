/*
 * Polls the contact inbox every 3.5 seconds in an endless loop, publishing each successful result
 * to the Compose state and reconciling call history.
 */
package com.jalritec.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactInbox
import kotlinx.coroutines.delay

suspend fun runContactHost(
    api: OrderContactApi,
    auth: String,
    context: Context,
    inboxState: MutableState<OrderContactInbox>,
) {
    while (true) {
        contactResult { fetchContactInbox(api, auth) }
            .onSuccess { value ->
                inboxState.value = value
                // A null outcome list becomes empty, so reconcile runs on every success.
                TlenCallHistory.reconcile(context, value.callOutcomes.orEmpty())
            }
        delay(3_500)
    }
}
