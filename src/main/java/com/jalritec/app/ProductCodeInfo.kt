/*
 * Renders an info icon button that opens a dialog showing the product's code, with a copy action
 * that puts the code on the system clipboard and closes the dialog. The code is the trimmed
 * barcode if it is not blank, otherwise the trimmed SKU. The dialog title and the clipboard label
 * both depend on which of the two was chosen. Whether the dialog is open is local remembered
 * state.
 */
package com.jalritec.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Product

/**
 * Botón que muestra el código del producto en un diálogo con opción de
 * copiarlo al portapapeles. Se prefiere el código de barras; si no hay, se
 * usa el SKU. Sin ninguno de los dos no se muestra nada.
 */
@Composable
fun ProductCodeInfo(product: Product) {
    val barcode = product.barcode?.trim()?.takeIf { it.isNotEmpty() }
    // For example, a barcode of "  " and a SKU of " A12 " give code "A12" with the SKU title. With
    // neither present, the function returns before emitting or remembering anything.
    val code = barcode ?: product.sku?.trim()?.takeIf { it.isNotEmpty() } ?: return

    val isBarcode = barcode != null
    val dialogTitle = if (isBarcode) "Código de barras" else "Código interno (SKU)"

    // The state is keyed on the product id and the code, so a slot that is reused for a different
    // product starts with the dialog closed.
    var open by remember(product.id, code) { mutableStateOf(false) }
    IconButton(
        onClick = { open = true },
        modifier = Modifier.size(40.dp),
    ) {
        Icon(Icons.Outlined.Info, contentDescription = "Ver código")
    }
    if (open) {
        // The context is read here during composition because the click lambda below cannot read
        // composition locals itself.
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                // Copia y cierra
                TextButton(onClick = {
                    val clip = ClipData.newPlainText(dialogTitle, code)
                    context
                        .getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(clip)
                    open = false
                }) {
                    Text("Copiar")
                }
            },
            dismissButton = {
                TextButton(onClick = { open = false }) { Text("Cerrar") }
            },
            title = { Text(dialogTitle) },
            text = {
                Column {
                    Text(
                        text = product.name,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = code,
                        style = MaterialTheme.typography.titleLarge,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            },
        )
    }
}
