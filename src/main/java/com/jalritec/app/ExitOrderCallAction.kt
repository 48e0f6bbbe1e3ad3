/*
 * Builds a no-argument callback that runs exit with everything passed in; nothing runs until it is
 * invoked.
 */
package com.jalritec.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * call, token and order are fixed when the callback is built, while the MutableState holders are
 * shared references.
 */
fun exitOrderCallAction(
    close: () -> Unit, busy: MutableState<Boolean>, joined: MutableState<String>,
    context: Context, scope: CoroutineScope, dismissed: MutableState<String>,
    api: OrderContactApi, token: String, order: String, call: OrderVoiceCall?,
    error: MutableState<String>, change: MutableIntState
) = { exit(close, busy, joined, context, scope, dismissed, api, token, order, call, error, change) }

/**
 * The conversation's exit() on the holders it is given: ignored while busy. A joined call (an empty
 * joined means none) is marked ended, its notification cancelled and ended on the server, recorded
 * as rejected for an incoming call still ringing, otherwise completed, and then close() runs; with
 * no joined call close() runs at once.
 */
fun exit(
    close: () -> Unit, busy: MutableState<Boolean>, joined: MutableState<String>,
    context: Context, scope: CoroutineScope, dismissed: MutableState<String>,
    api: OrderContactApi, token: String, order: String, call: OrderVoiceCall?,
    error: MutableState<String>, change: MutableIntState
) {
    if (busy.value) return
    val id = joined.value
    if (id.isEmpty()) return close()
    busy.value = true
    joined.value = ""
    dismissed.value = id
    cancelIncomingCall(context, id)
    scope.launch {
        contactResult {
            withContext(Dispatchers.IO) { endOrderCallRequest(api, token, order, id) }
        }.onSuccess {
            TlenCallHistory.finish(
                context,
                id,
                if (call != null && call.status == "ringing" && !call.mine) "rejected" else "completed",
            )
        }.onFailure {
            error.value = "Se detuvo el audio. No se pudo confirmar el cierre de la llamada."
        }
        busy.value = false
        change.intValue++
        close()
    }
}
