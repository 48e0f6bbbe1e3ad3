/*
 * Renders one entry of a driver's shopping list: photo, name, price lines, barcode, an optional
 * price-adjustment button, an in-cart checkbox and a barcode-scan button. It holds no state of its
 * own. Every interaction writes to a MutableState passed in by the caller: zoomedItemId,
 * editingItem, checked, scanningItemId or verified. The two private helpers keep related writes
 * together, so the cart set and the view model change in one step, and the scan target is recorded
 * before the scanner opens.
 */
package com.jalritec.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.jalritec.app.data.DriverShoppingItem
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.domain.money

internal fun scanItem(
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    verified: MutableState<String>,
    scanningItemId: MutableState<Long?>,
    item: DriverShoppingItem
) {
    // The item id is stored before the scanner is launched, so it is already set whenever the scan
    // result comes back.
    scanningItemId.value = item.id
    // Clears any earlier verification value so a result from a previous scan cannot carry over to
    // this item.
    verified.value = ""
    scanner.launch(ScanOptions().setPrompt("Escanea el código de barras de " + item.name))
}

internal fun markItem(
    vm: TlenViewModel,
    list: DriverShoppingList,
    checked: MutableState<Set<Long>>,
    itemId: Long,
    value: Boolean
) {
    // Set arithmetic makes this idempotent. With {3, 7}, checking 5 gives {3, 5, 7} and unchecking
    // 7 gives {3}. Adding an id already present or removing an absent one leaves the set
    // unchanged.
    checked.value = if (value) checked.value + itemId else checked.value - itemId
    // The same change goes to the view model's saved checklist for this list, after the local set
    // has been updated.
    vm.saveShoppingChecklist(list, checked.value)
}

@Composable
internal fun ColumnScope.DriverShoppingItemContent(
    vm: TlenViewModel,
    atlas: State<ImageBitmap?>,
    list: DriverShoppingList,
    item: DriverShoppingItem,
    checked: MutableState<Set<Long>>,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanningItemId: MutableState<Long?>,
    verified: MutableState<String>,
    zoomedItemId: MutableState<Long?>,
    editingItem: MutableState<DriverShoppingItem?>,
    hasImage: Boolean,
    inCart: Boolean
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProductPhoto(
                name = item.name,
                url = item.imageUrl,
                atlas = atlas.value,
                index = item.demoImage,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(
                        enabled = hasImage,
                        onClickLabel = "Ampliar foto",
                        role = Role.Button,
                        onClick = { zoomedItemId.value = item.id }
                    )
                    .semantics {
                        // The description is set only when a photo exists, matching the clickable
                        // being disabled otherwise, so no zoom action is announced that cannot
                        // run.
                        if (hasImage) {
                            contentDescription = "Ampliar foto de ${item.name}"
                        }
                    }
            )

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.name,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (inCart) TextDecoration.LineThrough else null
                )

                if (item.presentation != null) {
                    Text(
                        item.presentation,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // Shows the unit line and, below it, the line total. For example, quantity 3 at
                // unit price 12 shows "3 × money(12)" and then money(36).
                Text(
                    "${item.quantity} × ${money(item.unitPrice)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    money(item.quantity * item.unitPrice),
                    fontWeight = FontWeight.SemiBold
                )

                // A blank barcode is treated the same as a missing one. The isNullOrBlank check
                // further down uses the same rule, so the scan button appears only when a code is
                // shown here.
                val barcode = item.barcode?.takeIf { it.isNotBlank() }
                Text(
                    text = if (barcode != null) "Código: $barcode" else "Sin código de barras",
                    style = MaterialTheme.typography.bodySmall,
                )

                // Copied to a local so it is smart-cast to non-null inside the if below.
                val originalPrice = item.originalPrice
                if (originalPrice != null) {
                    Text(
                        text = "Antes ${money(originalPrice)} por unidad",
                        style = MaterialTheme.typography.bodySmall
                    )

                    if (item.priceChangeReason != null) {
                        Text(
                            text = item.priceChangeReason,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Editing requires both that the list allows adjustments and that it has an order
                // id. Clicking only stores the item in editingItem.
                if (list.canAdjust && list.orderId != null) {
                    TextButton(
                        onClick = { editingItem.value = item },
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            when {
                                item.pricePending -> "Capturar precio"
                                item.removedAt != null -> "Restaurar"
                                item.originalPrice != null -> "Precio nuevamente ajustado"
                                else -> "Ajustar precio o quitar"
                            }
                        )
                    }
                }
            }

            // The checked state comes from the inCart parameter, not from the checked set, so the
            // box reflects whatever the caller derives after markItem runs.
            Checkbox(
                checked = inCart,
                onCheckedChange = { value ->
                    markItem(vm, list, checked, item.id, value)
                },
                modifier = Modifier.semantics {
                    contentDescription = "En el carrito: ${item.name}"
                }
            )
        }

        if (!item.barcode.isNullOrBlank()) {
            OutlinedButton(
                onClick = {
                    scanItem(scanner, verified, scanningItemId, item)
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Escanear código original")
            }
        }
    }
}
