/*
 * The dialog around a driver's shopping list: it keeps the checked items (saved per order and
 * driver through the view model as items are marked), opens the barcode scanner and compares the
 * code read with the scanned item, zooms a photo, and edits an item's price.
 */
package com.jalritec.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jalritec.app.data.DriverPriceAdjustment
import com.jalritec.app.data.DriverShoppingItem
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.domain.cents
import com.jalritec.app.domain.money
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.launch

@Composable
internal fun DriverShoppingDialog(vm: TlenViewModel) {
    val list = vm.driverShoppingList ?: return
    val atlas = rememberCatalogAtlas(vm)
    val checked = remember(list.orderId, list.driverId) { mutableStateOf(vm.checkedShoppingItems(list)) }
    val verified = remember { mutableStateOf("") }
    val scanningId = remember { mutableStateOf<Long?>(null) }
    val zoomedId = remember { mutableStateOf<Long?>(null) }
    val editing = remember { mutableStateOf<DriverShoppingItem?>(null) }
    // The code read is compared with the item whose scan was started; UPC-E scans are expanded.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result ->
        val item = list.items.firstOrNull { it.id == scanningId.value }
        val code = result.contents
        verified.value = when {
            item == null || code == null -> ""
            shoppingBarcodeMatches(item.barcode.orEmpty(), code, result.formatName == "UPC_E") -> "match"
            else -> "mismatch"
        }
    }
    AlertDialog(
        onDismissRequest = vm::closeDriverShoppingList,
        title = { Text("Lista de compra") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val scanned = list.items.firstOrNull { it.id == scanningId.value }
                if (scanned != null && verified.value.isNotEmpty()) {
                    Text(
                        if (verified.value == "match") "El código coincide con ${scanned.name}."
                        else "El código no coincide con ${scanned.name}.",
                        color = if (verified.value == "match") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                    DriverShoppingVerifyButton(verified.value, scanned, checked, vm, list, verified, scanningId, scanner)
                }
                DriverShoppingDialogContent(list, checked, verified, scanningId, scanner, zoomedId, vm, atlas, editing)
            }
        },
        confirmButton = { TextButton(onClick = vm::closeDriverShoppingList) { Text("Cerrar") } },
    )
    list.items.firstOrNull { it.id == zoomedId.value }?.let { item ->
        Dialog({ zoomedId.value = null }) { Surface { DriverShoppingItemColumn(item, zoomedId, atlas) } }
    }
    editing.value?.let { item -> DriverPriceEditor(vm, list, item) { editing.value = null } }
}

/** Sends a new unit price (RD$) with its reason; the list and the order update on success. */
@Composable
private fun DriverPriceEditor(vm: TlenViewModel, list: DriverShoppingList, item: DriverShoppingItem, close: () -> Unit) {
    var price by remember(item.id) { mutableStateOf(java.math.BigDecimal.valueOf(item.unitPrice, 2).toPlainString()) }
    var reason by remember(item.id) { mutableStateOf(item.priceChangeReason.orEmpty()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val value = cents(price)
    AlertDialog(
        onDismissRequest = { if (!saving) close() },
        title = { Text(item.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Precio actual · ${money(item.unitPrice)}", style = MaterialTheme.typography.bodySmall)
                Field(price, { price = it.take(12) }, "Nuevo precio por unidad (RD$)", saving)
                Field(reason, { reason = it.take(200) }, "Motivo del cambio", saving)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(
                enabled = !saving && value != null && value >= 0 && (value == item.unitPrice || reason.isNotBlank()),
                onClick = {
                    saving = true; error = null
                    scope.launch {
                        runCatching {
                            vm.adjustDriverPrice(requireNotNull(list.orderId), item.id, DriverPriceAdjustment(requireNotNull(value), item.unitPrice, reason.trim()))
                        }.onSuccess { close() }.onFailure { error = "No se pudo ajustar el precio." }
                        saving = false
                    }
                },
            ) { Text("Guardar precio") }
        },
        dismissButton = { TextButton(enabled = !saving, onClick = close) { Text("Cancelar") } },
    )
}
