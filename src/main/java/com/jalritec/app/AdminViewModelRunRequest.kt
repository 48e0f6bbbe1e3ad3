/*
 * Runs an admin request so that failures become user notices instead of exceptions, and always
 * turns the busy flag off afterwards.
 */
package com.jalritec.app

import java.util.concurrent.CancellationException

import org.json.JSONObject

import retrofit2.HttpException

suspend fun AdminViewModel.run(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of showing as a connection
        // error.
        throw e
    } catch (e: HttpException) {
        // A 401 calls clear() first. The notice then shows the error body's JSON message field, or
        // a generic text when it is missing, blank or unparsable.
        if (e.code() == 401) clear()
        val message = runCatching {
            JSONObject(e.response()?.errorBody()?.string().orEmpty()).optString("message")
        }.getOrNull()
        notice = if (message.isNullOrBlank()) "No se pudo completar la operación." else message
    } catch (_: Exception) {
        notice = "No se pudo conectar. Intenta otra vez."
    } finally {
        busy = false
    }
}
