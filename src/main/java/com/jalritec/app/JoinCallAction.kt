/*
 * Runs the join request in a coroutine and writes the outcome into the caller's Compose state
 * holders. Success stores the returned call as the override, and marks it joined and unmuted when
 * it is the user's own call or the incoming one. Failure sets a user-facing message. callBusy is
 * reset after either branch.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Starts a new call (or answers the incoming one) and clears the busy flag once the request has finished.
internal fun joinCallAction(
    scope: CoroutineScope,
    errorState: MutableState<String?>, incoming: OrderVoiceCall?, api: OrderContactApi,
    auth: String, order: String, callOverride: MutableState<OrderVoiceCall?>,
    joined: MutableState<String?>, muted: MutableState<Boolean>,
    mediaStatus: MutableState<String?>, change: MutableIntState,
    dismissedCall: MutableState<String?>, callBusy: MutableState<Boolean>
) {
    scope.launch {
        // Cleared first so an earlier attempt's message does not sit beside the new result.
        errorState.value = null
        contactResult { startOrAnswerCall(incoming, api, auth, order) }
            .onSuccess { call ->
                callOverride.value = call
                // Records history only for another party's call that is already active.
                if (!call.mine && call.status == "active") TlenCallHistory.answered(call.id)
                if (call.mine || incoming?.id == call.id) {
                    joined.value = call.id
                    muted.value = false
                    mediaStatus.value = "Preparando audio…"
                }
                // Bumped on every success so observers re-read the call state.
                change.intValue++
            }
            .onFailure { error ->
                errorState.value =
                    if (incoming != null && error is HttpException && error.code() == 404) {
                        // A 404 while answering means the incoming call is gone, so it is
                        // dismissed rather than retried.
                        dismissedCall.value = incoming.id
                        change.intValue++
                        "La llamada ya terminó."
                    } else "No se pudo conectar la llamada. Inténtalo de nuevo."
            }
        callBusy.value = false
    }
}
