/*
 * Wraps a view-model action so that errors become user messages. For 4xx HTTP errors it shows the
 * server's message, other failures get generic text, and cancellation is rethrown unchanged.
 */
package com.jalritec.app

import java.util.concurrent.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

// Runs an action, reports failures and always clears busy; the session is cleared only on 401.
internal suspend fun runTask(model: TlenViewModel, block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: HttpException) {
        if (error.code() == 401) model.clearSession()
        val api =
            runCatching { JSONObject(error.response()?.errorBody()?.string().orEmpty()).getString("message") }.getOrNull()
        model.message =
            if (error.code() in 400..499) api ?: "Revisa los datos enviados." else "El servicio no está disponible ahora."
    } catch (_: Exception) {
        model.message = "No se pudo completar la operación. Intenta de nuevo."
    } finally {
        model.busy = false
    }
}
