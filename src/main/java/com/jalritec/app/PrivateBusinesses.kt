/*
 * The customer's invite-only businesses: the list of joined businesses, then one business with its
 * private catalog (searched and paged), a small order built from it and sent with privateSubmit,
 * and its private orders with their receipts. The business last opened is remembered per customer
 * and opened first next time, unless the caller names one.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Business
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.Line
import com.jalritec.app.data.Order
import com.jalritec.app.data.OrderReceipt
import com.jalritec.app.data.Page
import com.jalritec.app.data.PrivateBusinessLink
import com.jalritec.app.data.Product
import com.jalritec.app.domain.money
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-screen: it holds a LazyColumn, so it must not sit inside a vertically scrolling parent.
 */
@Composable
fun PrivateBusinesses(model: TlenViewModel, initial: Long?, onClose: () -> Unit) {
    // A new initial resets the open business. Without one, the last remembered business opens, and
    // null shows the list.
    var open by remember(initial) { mutableStateOf(initial ?: model.lastPrivateBusiness()) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val id = open
            // With a business open, back returns to the list; from the list, it closes the screen.
            TextButton(onClick = { if (id != null) open = null else onClose() }) {
                Text(if (id != null) "‹ Negocios privados" else "‹ Volver")
            }
            if (id == null) {
                PrivateBusinessList(model) {
                    // Remembered before opening, so this business opens first next time.
                    model.rememberPrivateBusiness(it)
                    open = it
                }
            } else {
                // key(id) discards the previous business's tabs, search and chosen units when
                // another business opens.
                key(id) { PrivateBusinessScreen(model, id) }
            }
        }
    }
}

@Composable
private fun PrivateBusinessList(model: TlenViewModel, select: (Long) -> Unit) {
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on reload; clearing to null first shows the progress bar during a retry instead of the
    // old error.
    val loaded by produceState<Result<List<PrivateBusinessLink>>?>(null, reload) {
        value = null
        value = contactResult { model.privateBusinesses() }
    }
    Text("Negocios privados", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    val result = loaded
    when {
        result == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
        result.isFailure -> {
            Text(accountError(result.exceptionOrNull()!!, "No se pudieron consultar tus negocios privados."), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { reload++ }) { Text("Reintentar") }
        }
        // Reached only on success with an empty list, since the failure branch comes first.
        result.getOrThrow().isEmpty() -> Text("Todavía no perteneces a ningún negocio privado. Abre el enlace de invitación que te compartieron.")
        else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(result.getOrThrow(), key = { it.id }) { link ->
                Card(onClick = { select(link.id) }, modifier = Modifier.fillMaxWidth(), enabled = link.status == "active") {
                    Column(Modifier.padding(14.dp)) {
                        Text(link.name, fontWeight = FontWeight.Bold)
                        Text(privateAccessLabel(link.status), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun PrivateBusinessScreen(model: TlenViewModel, id: Long) {
    // Fetched once per id. A failure only shows a message, and the back button returns to the
    // list.
    val loaded by produceState<Result<Business>?>(null, id) { value = contactResult { model.privateBusiness(id) } }
    var showOrders by remember { mutableStateOf(false) }
    val result = loaded
    if (result == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        return
    }
    // On failure, the error is drawn and the function returns, so nothing below runs without a
    // business.
    val business = result.getOrElse {
        Text(accountError(it, "No se pudo abrir el negocio."), color = MaterialTheme.colorScheme.error)
        return
    }
    Text(business.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    business.welcomeMessage?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tab button is disabled while its own tab is showing.
        TextButton(onClick = { showOrders = false }, enabled = showOrders) { Text("Catálogo") }
        TextButton(onClick = { showOrders = true }, enabled = !showOrders) { Text("Mis pedidos") }
    }
    // A successful order switches to the orders tab.
    if (showOrders) PrivateOrders(model, id) else PrivateCatalog(model, business) { showOrders = true }
}

/**
 * The catalog page with quantity buttons; the chosen units (kept across pages and searches) make
 * the order at the end of the list.
 */
@Composable
private fun PrivateCatalog(model: TlenViewModel, business: Business, ordered: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val pageState = remember { mutableIntStateOf(1) }
    var page by remember { mutableStateOf<Result<Page<Product>>?>(null) }
    // Keyed by product id and holding the product with its units, so choices survive page and
    // search changes.
    val chosen = remember { mutableStateMapOf<Long, Pair<Product, Int>>() }
    // A new query or page cancels the running effect, which gives debouncing. Quick typing of
    // "arr" leaves only the last run, which waits 300 ms and fetches once. An empty query fetches
    // at once.
    LaunchedEffect(query, pageState.intValue) {
        page = null
        if (query.isNotEmpty()) delay(300)
        // The query is trimmed when sent, while the field keeps what was typed.
        page = contactResult { model.privateCatalog(business.id, query.trim(), pageState.intValue) }
    }
    OutlinedTextField(
        value = query,
        onValueChange = { query = it.take(80); pageState.intValue = 1 },
        label = { Text("Buscar en el catálogo") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    val current = page
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            current == null -> item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            current.isFailure -> item {
                Text(accountError(current.exceptionOrNull()!!, "No se pudo cargar el catálogo."), color = MaterialTheme.colorScheme.error)
            }
            else -> {
                val products = current.getOrThrow()
                if (products.data.isEmpty()) item { Text("No hay productos.") }
                items(products.data, key = { it.id }) { product ->
                    val units = chosen[product.id]?.second ?: 0
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(product.name, fontWeight = FontWeight.Bold)
                            product.presentation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            Text(money(product.estimated), style = MaterialTheme.typography.bodySmall)
                        }
                        TextButton(onClick = {
                            if (units <= 1) chosen.remove(product.id) else chosen[product.id] = product to units - 1
                        }, enabled = units > 0) { Text("−") }
                        Text("$units")
                        // Allows at most 50 units and never more than a known stock. With stock 3
                        // the button disables at 3 units; with stock 0 it never enables.
                        TextButton(onClick = { chosen[product.id] = product to units + 1 }, enabled = units < 50 && (product.stock == null || units < product.stock)) { Text("+") }
                    }
                }
                item(content = PaginationItem(products, pageState))
            }
        }
        // The order form is the last item of the same LazyColumn, shown while anything is chosen.
        if (chosen.isNotEmpty()) item {
            // Receives a snapshot list of the chosen lines.
            PrivateOrderForm(model, business, chosen.values.toList()) {
                // After a successful order, the choice is cleared and the orders tab is shown.
                chosen.clear()
                ordered()
            }
        }
    }
}

@Composable
private fun PrivateOrderForm(model: TlenViewModel, business: Business, lines: List<Pair<Product, Int>>, sent: () -> Unit) {
    // Only an explicit false hides cash; null allows it.
    val cash = business.privateCash != false
    val preferred = model.customerPreferences.payment
    // Transfer is preselected when it is the customer's preference or when cash is not allowed.
    // For example, a preference for cash with privateCash false still starts on transfer.
    var payment by remember { mutableStateOf(if (preferred == "bank_transfer" || !cash) "bank_transfer" else "cash_on_delivery") }
    // One key per order attempt, so a retry after a failure cannot create the order twice.
    var requestKey by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Without a saved address, the button below stays disabled.
    val destination = model.customerProfile?.address
    // The estimated goods are the sum of price × units. For example, 2 × 1500 plus 1 × 800 gives
    // 3800.
    val goods = lines.sumOf { (product, units) -> product.estimated * units }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        HorizontalDivider()
        Text("Tu pedido", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        lines.forEach { (product, units) -> Text("$units × ${product.name} · ${money(product.estimated * units)}") }
        Text("Envío · ${money(business.delivery)}")
        // Adds only the business's delivery price, since the tip is always 0 here.
        Text("Total estimado · ${money(goods + business.delivery)}", fontWeight = FontWeight.Bold)
        // listOfNotNull drops the cash option when the business does not allow it.
        listOfNotNull(
            ("cash_on_delivery" to "Efectivo contra entrega").takeIf { cash },
            "bank_transfer" to "Transferencia bancaria",
        ).forEach { (value, label) ->
            Row(
                Modifier.fillMaxWidth().selectable(selected = payment == value, enabled = !sending, role = Role.RadioButton) { payment = value },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null because the selectable row handles the click, so there is one
                // handler per option.
                RadioButton(selected = payment == value, onClick = null, enabled = !sending)
                Text(label)
            }
        }
        // Transfer instructions appear only while transfer is selected and the business provides
        // them.
        if (payment == "bank_transfer") business.privateTransferInstructions?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        if (destination == null) Text("Guarda tu dirección de entrega en Mi cuenta para pedir.", color = MaterialTheme.colorScheme.error)
        else Text("Entrega en ${destination.label}", style = MaterialTheme.typography.bodySmall)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    // requireNotNull holds because the button is enabled only when a destination
                    // exists.
                    val checkout = Checkout(
                        items = lines.map { (product, units) -> Line(product.id, product.name, product.estimated, units, product.demoImage, business.id) },
                        origin = null,
                        destination = requireNotNull(destination),
                        budget = goods,
                        tip = 0,
                        businessId = business.id,
                        paymentMethod = payment,
                    )
                    // A failure keeps the same key, so a retry repeats the same attempt.
                    contactResult { model.privateSubmit(business.id, requestKey, checkout) }
                        .onSuccess {
                            // A new key after success makes the next order a separate attempt.
                            requestKey = UUID.randomUUID().toString()
                            sent()
                        }
                        .onFailure { error = accountError(it, "No se pudo enviar el pedido.") }
                    // Runs after success or failure, re-enabling the button and the payment
                    // options.
                    sending = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending && destination != null,
        ) { Text("Hacer pedido") }
    }
}

@Composable
private fun PrivateOrders(model: TlenViewModel, id: Long) {
    var page by remember { mutableIntStateOf(1) }
    var receiptOf by remember { mutableStateOf<String?>(null) }
    // Refetched per page, and cleared first so the progress bar shows during the change.
    val loaded by produceState<Result<Page<Order>>?>(null, page) {
        value = null
        value = contactResult { model.privateOrders(id, page) }
    }
    val selected = receiptOf
    // The receipt replaces the list. The page and the loaded result are kept, so closing it
    // returns without a reload.
    if (selected != null) {
        PrivateReceipt(model, id, selected) { receiptOf = null }
        return
    }
    val result = loaded
    when {
        result == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
        result.isFailure -> Text(accountError(result.exceptionOrNull()!!, "No se pudieron consultar los pedidos."), color = MaterialTheme.colorScheme.error)
        else -> {
            val orders = result.getOrThrow()
            // The LazyColumn still follows, so the pagination stays reachable from an empty page.
            if (orders.data.isEmpty()) Text("Todavía no tienes pedidos en este negocio.")
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(orders.data, key = { it.id }) { order ->
                    Card(onClick = { receiptOf = order.id }, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.fillMaxWidth().padding(14.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Column {
                                Text("Pedido #${order.id.take(8).uppercase()}", fontWeight = FontWeight.Bold)
                                Text(orderStatusLabel(order.status), style = MaterialTheme.typography.bodySmall)
                            }
                            Text(money(order.total))
                        }
                    }
                }
                // Receives the current page, whether a next page exists, and a setter that
                // triggers the refetch above.
                item { PrivatePagination(page, orders.next != null) { page = it } }
            }
        }
    }
}

@Composable
private fun PrivateReceipt(model: TlenViewModel, id: Long, order: String, close: () -> Unit) {
    // Fetched once per order id; a failure only shows a message.
    val loaded by produceState<Result<OrderReceipt>?>(null, order) { value = contactResult { model.privateReceipt(id, order) } }
    TextButton(onClick = close) { Text("‹ Pedidos") }
    Text("Recibo del pedido #${order.take(8).uppercase()}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    val result = loaded
    when {
        result == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
        result.isFailure -> Text(accountError(result.exceptionOrNull()!!, "No se pudo consultar el recibo."), color = MaterialTheme.colorScheme.error)
        else -> {
            val receipt = result.getOrThrow()
            Text("Estado · ${orderStatusLabel(receipt.status)}")
            receipt.items.forEach { Text("${it.quantity} × ${it.name} · ${money(it.total)}") }
            Text("Envío · ${money(receipt.delivery)}")
            // The tip is shown only when positive; delivery and total always.
            if (receipt.tip > 0) Text("Propina · ${money(receipt.tip)}")
            Text("Total · ${money(receipt.total)}", fontWeight = FontWeight.Bold)
            // The two known codes become words, any other code is shown as it is, and a null shows
            // nothing.
            receipt.paymentMethod?.let { Text(if (it == "cash_on_delivery") "Pago en efectivo" else if (it == "bank_transfer") "Pago por transferencia" else it) }
        }
    }
}

/** A customer's access to a private business, in words. */
fun privateAccessLabel(status: String) = when (status) {
    "active" -> "Acceso activo"
    "pending" -> "Pendiente de aprobación"
    else -> "Acceso desactivado"
}
