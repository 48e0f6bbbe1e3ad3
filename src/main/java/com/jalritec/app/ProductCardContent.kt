/*
 * Renders one product tile inside a column: a square photo with a favorite toggle overlaid in its
 * top-right corner, then the name, a subtitle, an optional seller line, a stock warning, the price
 * with code info, and a cart control. Taps on the photo and on the name both call selectProduct
 * with this product, while the favorite button forwards to vm.toggleFavorite together with the
 * account callback. The cart control reads vm.count(product) on every composition and switches
 * between an add button and a quantity stepper.
 */
package com.jalritec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Product
import com.jalritec.app.domain.money
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState

/**
 * Expects a ColumnScope receiver, so its Box and detail Column stack vertically inside the
 * caller's column; atlas is read once and the bitmap is handed to ProductPhoto.
 */
@Composable
internal fun ColumnScope.ProductCardContent(
    vm: TlenViewModel,
    product: Product,
    atlas: State<ImageBitmap?>,
    favoriteIds: Set<Long>,
    selectProduct: (Product) -> Unit,
    account: () -> Unit
) {
    // Recomputed on each composition from favoriteIds, and drives the selected semantics, both
    // button colors and the icon choice.
    val favorite = product.id in favoriteIds
    Box {
        val atlasBitmap = atlas.value
        // Keyed on selectProduct and product, so the same lambda instance is reused across
        // recompositions until either one changes.
        val openProduct = remember(selectProduct, product) { { selectProduct(product) } }
        ProductPhoto(
            product,
            atlasBitmap,
            Modifier.fillMaxWidth().aspectRatio(1f).clickable(onClick = openProduct)
        )
        // Also keyed on vm and account, because the lambda captures all three.
        val favoriteAction = remember(vm, product, account) { { vm.toggleFavorite(product, account) } }
        // Disabled while vm.updatingFavorites is true, so no second toggle can be sent during an
        // update.
        FilledTonalIconButton(
            onClick = favoriteAction,
            enabled = !vm.updatingFavorites,
            modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).semantics {
                // Selected is set only for favorites and otherwise left unset; the product name
                // serves as the description because the icon passes null.
                if (favorite) selected = true
                contentDescription = product.name
            },
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = if (favorite) Color(0xFFFFF4D0) else Color.White,
                contentColor = if (favorite) Color(0xFFFFC400) else Color(0xFF404040)
            )
        ) {
            Icon(if (favorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, contentDescription = null)
        }
    }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // Built the same way as openProduct but remembered separately, since each remember call
        // keeps its own value.
        val productNameOpen = remember(selectProduct, product) { { selectProduct(product) } }
        Text(
            product.name,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.heightIn(min = 40.dp).clickable(onClick = productNameOpen)
        )
        // Falls back to category when presentation is null.
        Text(
            product.presentation ?: product.category,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
        // Shown only for products with no businessId; purchaseBusinessName wins when present,
        // otherwise the label depends on whether purchaseBusinessId is null.
        if (product.businessId == null) {
            Text(
                product.purchaseBusinessName ?: if (product.purchaseBusinessId == null) "Producto local" else "Establecimiento asignado",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 2
            )
        }
        // Only a stock of exactly 0 shows the warning.
        if (product.stock == 0) {
            Text(
                "Sin existencias",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Price comes from displayPrice with vm.serviceInProducts and is formatted by money;
            // weight(1f) gives it the remaining width and pushes ProductCodeInfo to the end.
            Text(money(product.displayPrice(vm.serviceInProducts)), Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            ProductCodeInfo(product)
        }
        // A count of 0 shows the add button; any other value shows the stepper, so a count of 3
        // renders "-", "3", "+".
        val count = vm.count(product)
        if (count == 0) {
            val addToCart: () -> Unit = remember(vm, product) { { vm.add(product) } }
            FilledTonalButton(
                onClick = addToCart,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.filledTonalButtonColors(containerColor = Mamey, contentColor = OnMamey)
            ) { Text("Agregar") }
        } else {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                // Quantity stepper shown once the product is in the cart
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // These lambdas are not remembered; once vm.count returns 0 after a removal,
                    // the next composition shows the add button again.
                    TextButton(onClick = { vm.remove(product) }) { Text("-") }
                    Text(count.toString(), fontWeight = FontWeight.Bold)
                    TextButton(onClick = { vm.add(product) }) { Text("+") }
                }
            }
        }
    }
}

/*
 * Builds one product card's content as a lambda over a column scope. It lays out a row with the
 * photo, name, price and code info, then a minus button, the current count and a plus button. Both
 * button handlers receive the shared marks state along with the count and key.
 */

internal fun ProductCardContent(
    product: Product,
    count: Int,
    key: Product,
    marks: MutableState<Map<Product, Int>>,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ProductPhoto(product, null, Modifier.size(54.dp))
        Column(Modifier.weight(1f)) {
            Text(product.name, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the reference price and falls back to the estimated one when the reference
                // is null.
                Text(money(product.reference ?: product.estimated), Modifier.weight(1f))
                ProductCodeInfo(product)
            }
        }
        // Each handler is remembered per count and key, so a count change builds a fresh one.
        // Minus is enabled only above zero. Plus, below, stays enabled while the count is under
        // 50; at count 0 it is enabled only while marks holds fewer than 30 entries, so 30 entries
        // disables it.
        TextButton(onClick = remember(count, key) { DecrementAction(key, count, marks) }, enabled = count > 0, content = minusLabel)
        Text(count.toString())
        // Caps the amount per product and the number of distinct marked products
        TextButton(onClick = remember(key, count) { IncrementAction(count, key, marks) }, enabled = count < 50 && (count > 0 || marks.value.size < 30), content = plusLabel)
    }
}

/** One more unit of key in marks. */
internal class IncrementAction(
    private val count: Int,
    private val key: Product,
    private val marks: MutableState<Map<Product, Int>>,
) : () -> Unit {
    override fun invoke() {
        marks.value = marks.value + (key to count + 1)
    }
}

/** One unit less of key in marks; at zero the product leaves marks. */
internal class DecrementAction(
    private val key: Product,
    private val count: Int,
    private val marks: MutableState<Map<Product, Int>>,
) : () -> Unit {
    override fun invoke() {
        marks.value = if (count <= 1) marks.value - key else marks.value + (key to count - 1)
    }
}

internal val minusLabel: @Composable RowScope.() -> Unit = { Text("-") }
internal val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
