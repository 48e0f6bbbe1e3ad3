/*
 * Renders the review dialog's send button, which marks the form busy, clears any earlier error and
 * launches the submission.
 */
package com.jalritec.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.Review
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enabled only when not loading, a rating exists and stars is 1 to 5; loading is set before
 * launch, so a second tap is blocked until submitOrderReview resets it.
 */
@Composable private fun OrderReviewDialogButton(scope: CoroutineScope, save: suspend (Review) -> OrderRating?, close: () -> Unit, loading: MutableState<Boolean>, rating: MutableState<OrderRating?>, stars: MutableIntState, issue: MutableState<String?>, comment: MutableState<String>) { val enabled = !loading.value && rating.value != null && stars.intValue in 1..5; val onClick: () -> Unit = remember(scope, save, close) { { loading.value = true; issue.value = null; scope.launch { submitOrderReview(save, close, stars, comment, issue, loading) } } }; TextButton(onClick = onClick, enabled = enabled) { Text("Enviar mi opinión") } }
