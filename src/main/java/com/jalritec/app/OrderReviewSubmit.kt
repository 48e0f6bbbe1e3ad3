/*
 * Submits a review through the supplied save function, closing on success and showing a retry
 * message on failure.
 */
package com.jalritec.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.Review
import java.util.concurrent.CancellationException

internal suspend fun submitOrderReview(
    save: suspend (Review) -> OrderRating?,
    close: () -> Unit,
    stars: MutableIntState,
    comment: MutableState<String>,
    issue: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // A whitespace-only comment is sent as null, and close is reached only if save returns
        // without throwing.
        save(Review(stars.intValue, comment.value.trim().takeIf { it.isNotEmpty() }))
        close()
    } catch (e: CancellationException) { throw e } catch (_: Exception) {
        issue.value = "No se pudo guardar. Vuelve a intentarlo."
    } finally { loading.value = false }
}
