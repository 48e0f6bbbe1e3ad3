/*
 * Polls one order's contact state in an endless loop, mirroring results into Compose states that
 * call actions also write. Each response is dropped if change moved after the fetch began or a
 * call action is busy. Success replaces the state and clears the call override. When the joined
 * call is gone, it also ends that call locally with a message. Failure marks contact unavailable.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactState
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.delay
import retrofit2.HttpException

suspend fun runContactPoll(
    change: MutableIntState,
    api: OrderContactApi,
    auth: String,
    order: String,
    callBusy: MutableState<Boolean>,
    callOverride: MutableState<OrderVoiceCall?>,
    state: MutableState<OrderContactState?>,
    available: MutableState<Boolean>,
    joined: MutableState<String?>,
    dismissedCall: MutableState<String?>,
    error: MutableState<String?>,
    muted: MutableState<Boolean>,
) {
    // Snapshot taken before the fetch and compared afterwards to detect a local change made during
    // the request.
    var revision = change.intValue
    while (true) {
        contactResult { fetchContact(api, auth, order) }
            .onSuccess { value ->
                // Ignore responses that predate a local change or arrive while a call action is running.
                if (revision == change.intValue && !callBusy.value) {
                    // The override takes precedence over the previous server call when choosing
                    // which end message applies.
                    val previousCall = callOverride.value ?: state.value?.call
                    state.value = value
                    available.value = true
                    callOverride.value = null
                    if (joined.value != null && joined.value != value.call?.id) {
                        // A call the user dismissed ends without an error message.
                        if (joined.value != dismissedCall.value) {
                            error.value = if (
                                previousCall?.status == "ringing" && previousCall.mine
                            ) {
                                // Example: the user's own call was ringing when it vanished, and
                                // it was acknowledged, so the contact was reached but did not
                                // answer.
                                if (previousCall.ringingAcknowledged) {
                                    "El contacto no contestó o terminó la llamada."
                                } else {
                                    "No se pudo avisar al contacto. Verifica que tenga conexión y los avisos activos."
                                }
                            } else {
                                "Llamada finalizada."
                            }
                        }
                        joined.value = null
                        muted.value = false
                    }
                }
            }
            .onFailure { throwable ->
                if (revision != change.intValue || callBusy.value) {
                    return@onFailure
                }
                available.value = false
                if (
                    throwable is HttpException &&
                    throwable.code() in listOf(403, 404)
                ) {
                    // A 403 or 404 means contact is not open for this order, so all call and
                    // contact state is cleared.
                    joined.value = null
                    state.value = null
                    callOverride.value = null
                    error.value = "El contacto se habilita durante la entrega con el repartidor asignado."
                } else if (state.value == null) {
                    error.value = "Revisa tu conexión e inténtalo de nuevo."
                }
            }

        // Poll faster while a call is active.
        val delayMs = if (state.value?.call != null || callOverride.value != null) {
            1_500L
        } else {
            2_800L
        }
        delay(delayMs)
        // Refresh the snapshot after sleeping, so the next fetch is compared against changes made
        // before it started.
        revision = change.intValue
    }
}
