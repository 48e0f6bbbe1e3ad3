/*
 * contactResult: the Result wrapper that screens and view-model calls use around network work.
 */
package com.jalritec.app

import java.util.concurrent.CancellationException

/** Runs [block], turning ordinary failures into a failed [Result] while letting cancellation propagate. */
suspend fun <T> contactResult(block: suspend () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // Only Exception is caught, so Errors still propagate to the caller.
        Result.failure(error)
    }
