/*
 * Draws the catalog's basket bar and works out the totals it shows. CatalogTotals matches each
 * cart line to a catalog product and estimates the line totals, service fee, delivery and checkout
 * total. It then compares that total with an optional budget kept in the view model's offline
 * state. It hands the finished values to CatalogBasketBar, which only draws them, and it opens a
 * dialog that edits the budget through vm.changeBudget. ProductPhoto shows a network image first,
 * then a tile from an atlas bitmap, then a placeholder.
 */
package com.jalritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalritec.app.data.Line
import com.jalritec.app.data.Product
import com.jalritec.app.domain.cents
import com.jalritec.app.domain.money
import java.math.BigDecimal

/**
 * Returns the first product whose business id and id both equal the line's; a null business id on
 * both sides counts as equal. The demo-image fallback is tried only when this exact match fails.
 */
fun Line.catalogProduct(products: List<Product>): Product? {
    products.firstOrNull { product -> product.businessId == businessId && product.id == this.product }?.let {
        return it
    }
    // Demo lines carry neither a product nor a business id and are matched by their demo image.
    if (this.product != null || businessId != null) return null
    // Only products without a business id qualify. A line whose demoImage is null never matches,
    // even a product whose demoImage is also null.
    return products.firstOrNull { product ->
        product.businessId == null && demoImage != null && product.demoImage == demoImage
    }
}

@Composable
fun ProductPhoto(product: Product, atlas: ImageBitmap?, modifier: Modifier = Modifier) {
    // Passes demoImage as the atlas index, so catalog products and raw values go through the same
    // fallback chain.
    ProductPhoto(product.name, product.imageUrl, atlas, product.demoImage, modifier)
}

@Composable
fun ProductPhoto(
    name: String,
    url: String?,
    atlas: ImageBitmap?,
    index: Int?,
    modifier: Modifier = Modifier,
) {
    // The failed flag is keyed on url, so a new url gets a fresh attempt. After a load error on
    // the same url, the photo stays on the fallback branches.
    var failed by remember(url) { mutableStateOf(false) }
    BoxWithConstraints(modifier = modifier.background(Color.White), contentAlignment = Alignment.Center) {
        // A blank url is treated like a missing one.
        if (!url.isNullOrBlank() && !failed) {
            // The inset is 8% of the shorter side; for example, a 100×80 dp box pads the image by
            // 6.4 dp on every side.
            val inset = minOf(maxWidth, maxHeight) * .08f
            AsyncImage(
                model = url,
                contentDescription = name,
                contentScale = ContentScale.Fit,
                onError = { failed = true },
                modifier = Modifier.matchParentSize().padding(inset),
            )
        } else if (atlas != null && index != null) {
            // The atlas tile is used only when both the bitmap and the index are present,
            // including after a network image has failed.
            CatalogImage(atlas, index, Modifier.matchParentSize())
        } else {
            // The visible label needs at least 68 dp in both directions. Below that the icon
            // shrinks from 32 to 22 dp, and the label moves into the column's content description.
            val showText = maxWidth >= 68.dp && maxHeight >= 68.dp
            Column(
                Modifier.matchParentSize().background(MaterialTheme.colorScheme.surfaceVariant).semantics {
                    // The description is set only when no visible text is shown, so "Sin imagen"
                    // is not announced twice.
                    if (!showText) contentDescription = "Sin imagen"
                },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            ) {
                Icon(
                    imageVector = Icons.Outlined.ShoppingCart,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(if (showText) 32.dp else 22.dp),
                )
                if (showText) {
                    Text(
                        text = "Sin imagen",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * Everything is recomputed on each recomposition from vm.cart and the offline budget, which is
 * kept in cents.
 */
@Composable
fun CatalogTotals(vm: TlenViewModel, cart: () -> Unit) {
    val items = vm.cart
    val hasItems = items.isNotEmpty()
    // The producer restarts only when the list of product and demo image pairs changes, not when
    // anything else about a line changes. Until vm.cartProducts returns, the list stays empty and
    // no line finds a product.
    val resolvedProducts by produceState(emptyList<Product>(), items.map { it.product to it.demoImage }) {
        value = if (items.isEmpty()) emptyList() else vm.cartProducts(items)
    }
    val budget = vm.offline.budgetCents
    // Delivery is requested only when the cart has items and a budget is set.
    val deliveryRequired = hasItems && budget != null
    // The first line's business id stands for the whole cart in the delivery and service fee
    // estimates.
    val businessId = items.firstOrNull()?.businessId
    val delivery =
        rememberDeliveryPrice(vm, deliveryRequired, businessId, lines = items)
    val lineTotals = items.mapNotNull { item ->
        item.estimatedLineTotal(item.catalogProduct(resolvedProducts), vm.serviceInProducts)
    }
    // The subtotal is all or nothing. If any line total is null, mapNotNull drops it, the sizes
    // differ and the subtotal becomes null rather than an undercount. For example, three items
    // with two totals give null.
    val subtotal = lineTotals.takeIf { it.size == items.size }?.sum()
    val service = estimatedServiceFee(subtotal, businessId, vm.serviceInProducts)
    val estimated = estimatedCheckoutTotal(subtotal, delivery.estimate?.fee, 0, service)
    // A total exactly equal to the budget does not count as over.
    val over = budget != null && estimated != null && estimated > budget
    var editing by rememberSaveable { mutableStateOf(false) }
    // A null label hides the status line. While the total is unknown, a delivery issue message
    // takes precedence over the waiting text. For example, a budget of 150000 with an estimate of
    // 120000 shows "Restan" followed by money(30000).
    val budgetLabel = if (!hasItems || budget == null) null else when {
        estimated == null -> delivery.issue ?: "Calculando total con envío…"
        over -> "Sobre el presupuesto por ${money(estimated - budget)}"
        else -> "Restan ${money(budget - estimated)} de tu presupuesto"
    }
    // The bar gets only computed values; tapping the budget chip opens the dialog by setting
    // editing.
    CatalogBasketBar(hasItems, subtotal, budget, budgetLabel, over, { editing = true }, cart)
    if (editing) {
        // The draft is seeded from the budget as a two-decimal amount, so 150000 becomes
        // "1500.00". It lives inside the if block, so it is dropped when the dialog closes and
        // seeded again on the next open.
        var draft by rememberSaveable { mutableStateOf(budget?.let { BigDecimal.valueOf(it, 2).toPlainString() } ?: "") }
        // The draft is parsed on every recomposition. Guardar is enabled only for a non-null value
        // from 1 to 100_000_000.
        val value = cents(draft)
        AlertDialog(
            onDismissRequest = { editing = false },
            title = {
                Text(
                    "Presupuesto opcional",
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("El límite cubre los productos, el delivery y cualquier propina.")
                    // Input is cut to 14 characters as it is typed.
                    Field(draft, { draft = it.take(14) }, "Máximo en RD$", false)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.changeBudget(value)
                        editing = false
                    },
                    enabled = value != null && value in 1L..100_000_000L,
                ) { Text("Guardar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (budget != null) vm.changeBudget(null)
                        editing = false
                    },
                ) { Text(if (budget == null) "Cancelar" else "Quitar") }
            },
            shape = RoundedCornerShape(20.dp),
        )
    }
}

/**
 * Stateless: it draws the values CatalogTotals computed and forwards the two click callbacks.
 */
@Composable
private fun CatalogBasketBar(
    hasItems: Boolean,
    subtotal: Long?,
    budget: Long?,
    budgetLabel: String?,
    over: Boolean,
    editBudget: () -> Unit,
    cart: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp),
        shape = RoundedCornerShape(18.dp),
        color = colors.surface,
        shadowElevation = 4.dp,
    ) {
        Column(
            Modifier.padding(5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The budget chip fills the whole row when the cart is empty; otherwise it shares
                // the row 46 to 54 with the cart button.
                Surface(
                    onClick = editBudget,
                    modifier = Modifier.weight(if (hasItems) .46f else 1f),
                    shape = RoundedCornerShape(15.dp),
                    color = Color(0xFFFDE9D6),
                    contentColor = Color(0xFF63300E),
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.Wallet,
                            null,
                            Modifier.size(17.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            // Shows the prompt until a budget exists, then the formatted budget.
                            Text(
                                text = if (budget == null) "Elegir presupuesto" else money(budget),
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                text = "OPCIONAL",
                                color = Color(0xFF51624F),
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // The cart button appears only when the cart has items.
                if (hasItems) Surface(
                    onClick = cart,
                    modifier = Modifier.weight(.54f),
                    shape = RoundedCornerShape(15.dp),
                    color = Color(0xFF151E29),
                    contentColor = Color.White,
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.ShoppingCart,
                            null,
                            tint = Color.White,
                            modifier = Modifier.size(17.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            // Shows the subtotal only when every line is priced; otherwise it
                            // falls back to "Ver carrito".
                            Text(
                                text = subtotal?.let(::money) ?: "Ver carrito",
                                fontWeight = FontWeight.Bold,
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // The label turns to the error colour when the estimate exceeds the budget.
            if (budgetLabel != null) Text(
                text = budgetLabel,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                color = if (over) colors.error else colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
