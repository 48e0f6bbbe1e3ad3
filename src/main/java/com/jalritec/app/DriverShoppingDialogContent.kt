/*
 * Renders the scrollable body of a driver's shopping dialog: the order total and budget when
 * present, a note when prices are closed, the in-store purchase cost, a cart progress bar, and one
 * card per item. The caller owns every MutableState holder. This composable only reads checked, to
 * count progress and tint cards. It hands the same holders, the scanner launcher, the view model
 * and the atlas on to DriverShoppingItemContent, so changes made there recompose this body with new
 * counts and colors.
 */
package com.jalritec.app

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.jalritec.app.data.DriverShoppingItem
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.domain.money

@Composable
internal fun DriverShoppingDialogContent(
    list: DriverShoppingList,
    checked: MutableState<Set<Long>>,
    verified: MutableState<String>,
    scanningId: MutableState<Long?>,
    scanner: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    zoomedId: MutableState<Long?>,
    vm: TlenViewModel,
    atlas: State<ImageBitmap?>,
    editing: MutableState<DriverShoppingItem?>
) {
    // The 490dp height cap keeps a long list inside the dialog, and the scroll state lets the
    // items beyond it scroll.
    Column(
        modifier = Modifier
            .heightIn(max = 490.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The whole total block is skipped when total is null, and its label switches on
        // canAdjust.
        list.total?.let { total ->
            Text(
                if (list.canAdjust) "Total a cobrar al cliente" else "Total del pedido",
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                money(total),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineSmall
            )
        }
        list.budget?.let { budget ->
            Text(
                "Presupuesto m\u00e1ximo \u00b7 ${money(budget)}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This note shows only when a total exists and canAdjust is false, which is the same case
        // as the "Total del pedido" label above.
        if (list.total != null && !list.canAdjust) {
            Text(
                "Pago confirmado. Los precios de este pedido ya est\u00e1n cerrados.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Text("Costo de compra en tienda", style = MaterialTheme.typography.labelLarge)
        Text(
            money(list.purchase),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineSmall
        )

        // Only ids belonging to this list are counted, so extra ids in checked never inflate the
        // figure. For example, 5 items with 3 of their ids checked plus one foreign id shows "3 de
        // 5" and progress 0.6.
        val inCart = list.items.count { it.id in checked.value }
        // The guard keeps the progress lambda from dividing by a zero item count.
        if (list.items.isNotEmpty()) {
            Text(
                "$inCart de ${list.items.size} productos en el carrito",
                fontWeight = FontWeight.Bold
            )
            LinearProgressIndicator(
                progress = { inCart.toFloat() / list.items.size },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // A null demoImage gives null == true, which is false, so only a non-blank imageUrl or an
        // in-range index marks an image.
        list.items.forEach { item ->
            val isChecked = item.id in checked.value
            // A demo image only counts when its index is within 0..24
            val hasImage = !item.imageUrl.isNullOrBlank() || item.demoImage?.let { it in 0 until 25 } == true
            // The card color follows the same per-item isChecked that is passed below, so tint and
            // card state always agree.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = if (isChecked) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant
                    }
                )
            ) {
                // hasImage and isChecked are computed once here and passed down with the shared
                // state holders.
                DriverShoppingItemContent(
                    item = item,
                    verified = verified,
                    scanningItemId = scanningId,
                    scanner = scanner,
                    hasImage = hasImage,
                    zoomedItemId = zoomedId,
                    inCart = isChecked,
                    checked = checked,
                    vm = vm,
                    list = list,
                    atlas = atlas,
                    editingItem = editing
                )
            }
        }
    }
}
