/*
 * Draws one cart line's quantity as a minus button, the current number and a plus button. Neither
 * button changes the line itself: each sends the requested new quantity to onQuantity, and the
 * caller decides whether to apply it.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jalritec.app.data.Line

internal class CartItemQuantityControls(
    private val line: Line, private val onQuantity: (Int) -> Unit
) {
    @Composable operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The minus button is always enabled and sends quantity minus one. From a quantity of
            // 1 it sends 0.
            IconButton(onClick = { onQuantity(line.quantity - 1) },
                modifier = Modifier.semantics { contentDescription = "Quitar una unidad de ${line.name}" },
                enabled = true) { Text("−") }
            Text(line.quantity.toString(), style = MaterialTheme.typography.titleMedium)
            // The plus button turns off at 50. A line at 49 can send 50, but a line at 50 cannot
            // send 51.
            IconButton(onClick = { onQuantity(line.quantity + 1) },
                modifier = Modifier.semantics { contentDescription = "Agregar una unidad de ${line.name}" },
                enabled = line.quantity < 50) { Text("+") }
        }
    }
}
