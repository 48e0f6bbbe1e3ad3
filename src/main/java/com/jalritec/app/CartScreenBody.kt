/*
 * Shows the edit panel for a queued order under review: a maximum-budget field, an over-budget
 * warning and one resubmit button. The caller owns the typed budget text through reviewBudget and
 * passes in the totals already computed as reviewTotal and reviewMaximum. Pressing the button
 * sends a revised copy of the stored checkout through vm.revisePending and calls browse only when
 * that call returns true.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Line
import com.jalritec.app.data.QueuedOrder
import com.jalritec.app.domain.money
import kotlin.text.take

class CartScreenBody(
    private val vm: TlenViewModel, private val review: QueuedOrder,
    private val lines: List<Line>, private val reviewBudget: MutableState<String>,
    private val reviewTotal: Long?, private val reviewMaximum: Long?,
    private val signedIn: Boolean, private val login: () -> Unit, private val browse: () -> Unit
) {
    @Composable fun Content() {
         Column(
            Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
         ) {
            // Input longer than 14 characters is cut to its first 14. The field is disabled while
            // vm is syncing.
            OutlinedTextField(reviewBudget.value, { reviewBudget.value = it.take(14) },
                Modifier.fillMaxWidth(), enabled = !vm.syncing, label = { Text("Presupuesto máximo") },
                singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            // The warning shows only when both values are known and the total is strictly greater.
            // A total of 12000 against a maximum of 10000 shows it; equal values do not.
            if (reviewTotal != null && reviewMaximum != null && reviewTotal > reviewMaximum) {
                Text("Total estimado con delivery ${money(reviewTotal)}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            // When signed in, the button is enabled only if a maximum is present and either the
            // budget or the item list differs from the stored checkout. When signed out, it stays
            // enabled so the tap can lead to login. In both cases it is disabled while vm is
            // syncing or busy.
            CartAction(
                if (signedIn) "Guardar cambios y reenviar" else "Iniciar sesión para continuar",
                {
                    // The session is checked through vm at click time, not through signedIn.
                    // Without a session, login runs and nothing is sent.
                    if (!vm.hasCustomerSession()) { login(); return@CartAction }
                    // Same checkout with the current products and the typed budget.
                    if (vm.revisePending(review.id, review.checkout.copy(
                        items = lines, budget = requireNotNull(reviewMaximum),
                    ))) browse()
                },
                !vm.syncing && !vm.busy && if (signedIn) reviewMaximum != null &&
                    (reviewMaximum != review.checkout.budget || lines != review.checkout.items) else true,
            )
         }
    }
}
