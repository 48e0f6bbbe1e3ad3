/*
 * Wraps merchant view-model work so that the busy flag is always cleared afterwards. Cancellation
 * is rethrown, HTTP errors show the server's JSON "message" or a fallback text, and any other
 * exception shows a connection message.
 */
package com.jalritec.app

import java.util.concurrent.CancellationException

import org.json.JSONObject

import retrofit2.HttpException

/** Runs [block], releasing the busy flag and converting failures to messages. */
internal suspend fun MerchantViewModel.runGuarded(block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported to the user as a connection
        // failure.
        throw cause
    } catch (cause: HttpException) {
        handleHttpError(cause)
    } catch (cause: Exception) {
        message = "No se pudo conectar. Intenta de nuevo."
    } finally {
        busy = false
    }
}

private fun MerchantViewModel.handleHttpError(cause: HttpException) {
    if (cause.code() == 401) clear()
    val message = runCatching {
        val body = cause.response()?.errorBody()?.string().orEmpty()
        JSONObject(body).optString("message")
    }.getOrNull()
    this.message = if (message.isNullOrBlank()) "No se pudo completar la operación." else message
}
