/*
 * The Cart tab and the review of a queued order. Without reviewOrder it lists the view model's
 * cart with quantity controls, lets the customer add a custom item, shows the basket bar with the
 * optional budget (CatalogTotals) and leads to checkout. With reviewOrder it edits a copy of that
 * queued order's lines, shows why it came back, and revises (CartScreenBody), resends or discards
 * it. The cart rules live in the view model; the root shows their messages (vm.message).
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Line
import com.jalritec.app.data.Product
import com.jalritec.app.data.QueuedOrder
import com.jalritec.app.domain.cents
import com.jalritec.app.domain.money
import java.math.BigDecimal

/** The cart's main button. */
@Composable
fun CartAction(label: String, onClick: () -> Unit, enabled: Boolean) {
    // The caller decides when the button is enabled. This composable only fills the width.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(label) }
}

@Composable
fun CartScreen(model: TlenViewModel, onBack: () -> Unit, onCheckout: () -> Unit, reviewOrder: QueuedOrder? = null) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(if (reviewOrder == null) "Tu carrito" else "Revisar pedido pendiente", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onBack) { Text("Volver") }
        }
        // A queued order to review switches the whole body. The cart itself is not shown while
        // reviewing.
        if (reviewOrder == null) CartContent(model, onCheckout) else ReviewContent(model, reviewOrder, onBack, onCheckout)
    }
}

@Composable
private fun CartContent(model: TlenViewModel, onCheckout: () -> Unit) {
    // The cart is read from the view model on each recomposition. The index passed to
    // model.quantity is this line's position in that list.
    val items = model.cart
    // The key is the list of product and demoImage pairs. Products are fetched again when lines
    // are added, removed or change image, but not when only a quantity changes. An empty cart
    // makes no request.
    val products by produceState(emptyList<Product>(), items.map { it.product to it.demoImage }) {
        value = if (items.isEmpty()) emptyList() else model.cartProducts(items)
    }
    if (items.isEmpty()) Text("Tu carrito está vacío.")
    // Each card pairs the line with whatever catalogProduct finds among the fetched products.
    // Until those arrive, the estimated line total may be missing.
    items.forEachIndexed { index, line ->
        CartLine(CartCard(line, line.catalogProduct(products)), model.serviceInProducts) { model.quantity(index, it) }
    }
    CustomItemForm(model)
    // The budget row's callback does nothing here.
    CatalogTotals(model) { }
    // Checkout cannot start with an empty cart or while the view model is busy.
    CartAction("Continuar con el pedido", onCheckout, items.isNotEmpty() && !model.busy)
}

/** One line: name, line total when known, and the quantity controls. */
@Composable
private fun CartLine(card: CartCard, serviceInProducts: Boolean, onQuantity: (Int) -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(card.line.name, fontWeight = FontWeight.Bold)
                // When estimatedLineTotal gives null, the price row is simply left out.
                card.line.estimatedLineTotal(card.product, serviceInProducts)?.let { Text(money(it), style = MaterialTheme.typography.bodySmall) }
            }
            // CartItemQuantityControls returns a composable, which is invoked right away with the
            // trailing ().
            CartItemQuantityControls(card.line, onQuantity)()
        }
    }
}

/** A product that is not in the catalog, with the price the customer expects to pay. */
@Composable
private fun CustomItemForm(model: TlenViewModel) {
    var name by rememberSaveable { mutableStateOf("") }
    var price by rememberSaveable { mutableStateOf("") }
    // cents parses the typed price. A null result, or an amount that is not above zero, keeps the
    // add button disabled.
    val amount = cents(price)
    Text("Agregar otro artículo", style = MaterialTheme.typography.titleSmall)
    // The item name is capped at 120 characters.
    Field(name, { name = it.take(120) }, "Artículo", model.busy)
    // The price text is capped at 14 characters.
    Field(price, { price = it.take(14) }, "Precio estimado en RD$", model.busy)
    // The button is enabled only when amount is non-null, so requireNotNull holds whenever a click
    // can happen. Both fields are cleared after the item is added.
    TextButton(
        onClick = { model.custom(name.trim(), requireNotNull(amount)); name = ""; price = "" },
        enabled = name.isNotBlank() && amount != null && amount > 0,
    ) { Text("Agregar al carrito") }
}

@Composable
private fun ReviewContent(model: TlenViewModel, review: QueuedOrder, onBack: () -> Unit, login: () -> Unit) {
    // The queued order's lines are copied into local state keyed by its id. Edits here do not
    // touch the stored order until CartScreenBody revises it. This state is not saveable, unlike
    // the budget below.
    var lines by remember(review.id) { mutableStateOf(review.checkout.items) }
    // The stored budget is in cents and is shown with two decimals. For example,
    // BigDecimal.valueOf(12550, 2).toPlainString() gives "125.50".
    val reviewBudget = rememberSaveable(review.id) { mutableStateOf(BigDecimal.valueOf(review.checkout.budget, 2).toPlainString()) }
    // Products are fetched again only when the set of lines or their images changes, as in the
    // cart view.
    val products by produceState(emptyList<Product>(), lines.map { it.product to it.demoImage }) {
        value = if (lines.isEmpty()) emptyList() else model.cartProducts(lines)
    }
    review.issue?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Only quantities from 0 to 50 are applied, and any other value is ignored. 0 removes the
    // line. For example, lines [A, B] with 0 at index 0 become [B], and 3 at index 1 gives [A,
    // B×3].
    lines.forEachIndexed { index, line ->
        CartLine(CartCard(line, line.catalogProduct(products)), model.serviceInProducts) { value ->
            if (value in 0..50) lines = if (value == 0) lines.filterIndexed { i, _ -> i != index }
                else lines.mapIndexed { i, l -> if (i == index) l.copy(quantity = value) else l }
        }
    }
    // Lines without an estimated total are skipped here. The next step then refuses to add a
    // partial sum.
    val lineTotals = lines.mapNotNull { it.estimatedLineTotal(it.catalogProduct(products), model.serviceInProducts) }
    // The subtotal exists only when every line has a total. For example, three lines with two
    // known totals give null, so the totals do not understate the order.
    val subtotal = lineTotals.takeIf { it.size == lines.size }?.sum()
    // The first line's business drives both the delivery estimate and the service fee.
    val businessId = lines.firstOrNull()?.businessId
    // Delivery is priced from the queued order's stored origin and destination, not from anything
    // edited on this screen.
    val delivery = rememberDeliveryPrice(model, lines.isNotEmpty(), businessId, review.checkout.origin, review.checkout.destination, lines)
    val service = estimatedServiceFee(subtotal, businessId, model.serviceInProducts)
    // The stored tip is included in the total, as it is in the totals shown.
    val total = estimatedCheckoutTotal(subtotal, delivery.estimate?.fee, review.checkout.tip, service)
    CheckoutTotals(subtotal, delivery, service, review.checkout.tip)
    val signedIn = model.session != null
    // The typed budget is parsed with cents. The checkout callback arrives here as login and is
    // passed on as such.
    CartScreenBody(model, review, lines, reviewBudget, total, cents(reviewBudget.value), signedIn, login, onBack).Content()
    // Sends the stored order again as it is, once the reason it came back is fixed elsewhere.
    TextButton(
        onClick = { if (model.revisePending(review.id, review.checkout)) onBack() },
        enabled = signedIn && !model.syncing && !model.busy,
    ) { Text("Reenviar sin cambios") }
    // Discarding removes the queued order and leaves at once. It is blocked only while a sync is
    // running.
    TextButton(
        onClick = { model.discardPending(review.id); onBack() },
        enabled = !model.syncing,
    ) { Text("Descartar pedido") }
}
