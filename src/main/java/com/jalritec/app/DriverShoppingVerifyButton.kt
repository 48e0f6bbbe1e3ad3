/*
 * Picks the action button shown after a scanned barcode has been compared with a shopping item,
 * driven by the verification string. The caller owns every MutableState passed in, and these
 * buttons change them directly.
 */
package com.jalritec.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.jalritec.app.data.DriverShoppingItem
import com.jalritec.app.data.DriverShoppingList

@Composable
internal fun DriverShoppingVerifyButton(
    verification: String?,
    scannedItem: DriverShoppingItem,
    checked: MutableState<Set<Long>>,
    vm: TlenViewModel,
    list: DriverShoppingList,
    verified: MutableState<String>,
    scanningId: MutableState<Long?>,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) {
    // Branches are tested in order, so the first matching condition decides the button.
    when {
        // A "match" on an item already in checked skips this branch and falls to else. For
        // example, verification "match" with id 5 and checked {5} shows only the close button.
        // When shown, the button marks the item through markItem, then clears
        // verified.
        verification == "match" && scannedItem.id !in checked.value -> Button(
            onClick = {
                markItem(vm, list, checked, scannedItem.id, true)
                verified.value = ""
            }
        ) {
            Icon(
                Icons.Outlined.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            // The 6dp spacer keeps the 16dp icon apart from the label.
            Spacer(Modifier.width(6.dp)); Text("Código correcto · al carrito")
        }

        // This fires for any "mismatch", whether or not the item is already checked. It relaunches
        // the scanner for the same scannedItem through scanItem.
        verification == "mismatch" -> Button(
            onClick = { scanItem(scanner, verified, scanningId, scannedItem) }
        ) {
            // If verification is null or any other value, the else branch only clears verified.
            Text("Escanear otro producto")
        }

        else -> TextButton(onClick = { verified.value = "" }) { Text("Cerrar") }
    }
}
