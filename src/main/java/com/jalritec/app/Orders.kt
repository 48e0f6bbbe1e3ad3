/*
 * The Orders tab and the order detail. Orders lists the queued orders not yet received (those that
 * came back with an issue open the review through onReview), then the customer's orders by status
 * group (CustomerOrderFilter), one page at a time. OrderDetail loads the receipt and offers the
 * contact with the driver and the ratings. CustomerOrderAlerts polls the order statuses while a
 * customer is signed in and posts a notification on each change; the root calls it once.
 */
package com.jalritec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Order
import com.jalritec.app.data.OrderReceipt
import com.jalritec.app.data.PaymentMethod
import com.jalritec.app.data.QueuedOrder
import com.jalritec.app.domain.money
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The customer's words for an order status. */
fun orderStatusLabel(status: String): String = when (status) {
    "pending" -> "Esperando confirmación del pago"
    "confirmed" -> "Confirmado, buscando repartidor"
    "preparing" -> "En preparación"
    "ready" -> "Listo para retirar"
    "accepted" -> "Un repartidor lo está comprando"
    "driver_arrived" -> "El repartidor llegó"
    "out_for_delivery" -> "En camino"
    "delivered" -> "Entregado"
    "cancelled" -> "Cancelado"
    else -> status
}

/** Polls the customer's orders while signed in and notifies each status change. */
@Composable
fun CustomerOrderAlerts(model: TlenViewModel) {
    // The token is passed only when the session holds the customer role; with no session, or a
    // session without that role, WatchOrders gets null.
    val account = model.session?.takeIf { "customer" in it.roles }?.token
    // Every alert uses the same title, and its text is orderStatusLabel of the new status; the
    // first lambda argument is ignored. The poll asks for the customer's orders (driver = false).
    WatchOrders(account, "Tu pedido en JalriTec", { _, status -> orderStatusLabel(status) }) {
        model.pollOrderStatuses(driver = false)
    }
}

/**
 * Draws in order: the offline queue, the sign-in prompt (which ends the function), the group
 * chips, the merged list, and then the retry or "more" buttons.
 */
@Composable
fun Orders(model: TlenViewModel, onAccount: () -> Unit, onOpen: (Order) -> Unit, onReview: (QueuedOrder) -> Unit) {
    Text("Mis pedidos", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // The queue is read before the session check, so orders queued offline are listed even when
    // signed out.
    val queue = model.offline.queue
    if (queue.isNotEmpty()) {
        Text("Pendientes de recepción", style = MaterialTheme.typography.titleMedium)
        queue.forEach { queued ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Counts units, not lines. For example, lines of 3 and 1 units show "4
                    // productos".
                    Text("${queued.checkout.items.sumOf { it.quantity }} productos · ${queued.checkout.destination.label}", fontWeight = FontWeight.Bold)
                    // An issue message takes priority over the sync state and is the only case
                    // shown in the error colour.
                    Text(queued.issue ?: if (model.syncing) "Enviando…" else "Pendiente de recepción", color = if (queued.issue != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
                    // Only flagged orders can be reviewed. Unflagged ones are resent by
                    // syncPending in the effect below.
                    if (queued.issue != null) TextButton({ onReview(queued) }) { Text("Revisar pedido") }
                }
            }
        }
    }
    // Signing out ends the function here, after the queue, so none of the paging state below is
    // created.
    if (model.session == null) {
        Text("Inicia sesión para ver tus pedidos.")
        TextButton(onAccount) { Text("Ir a mi cuenta") }
        return
    }
    EnableOrderAlerts()
    // Only the group survives recreation (rememberSaveable). The list and page use plain remember
    // and are rebuilt by the effect reloading page 1.
    var filter by rememberSaveable { mutableStateOf(CustomerOrderFilter.Active) }
    var refresh by remember { mutableIntStateOf(0) }
    var list by remember { mutableStateOf(emptyList<Order>()) }
    var page by remember { mutableIntStateOf(1) }
    var hasNext by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Page 1 replaces the list, and later pages are appended and deduplicated by id. For example,
    // [A, B] plus a page returning [B, C] gives [A, B, C], so an order that shifted pages shows
    // once.
    suspend fun load(next: Int) {
        loading = true; failed = false
        try {
            val result = model.customerOrders(filter.query, next)
            list = if (next == 1) result.data else (list + result.data).distinctBy { it.id }
            page = next
            // More pages are offered only while the backend returns a non-null next.
            hasNext = result.next != null
        } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true }
        // Reached after both success and failure, so the "more" button is enabled again either
        // way.
        loading = false
    }
    // A new group, a retry or an order leaving the queue reloads the first page, and queued orders
    // not flagged with an issue are sent again.
    LaunchedEffect(filter, refresh, queue.size, model.session?.token) {
        // Orders flagged with an issue are not resent; they wait for the customer's review.
        if (queue.any { it.issue == null }) model.syncPending()
        // Always starts over at page 1, so changing group drops the pages loaded before.
        load(1)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Choosing a chip changes filter, one of the effect's keys, so the list reloads from page
        // 1.
        CustomerOrderFilter.entries.forEach { entry ->
            FilterChip(filter == entry, { filter = entry }, { Text(entry.label) })
        }
    }
    // The poll keeps model.orders current, so a listed order shows its latest status.
    val shown = list.map { order -> model.orders.firstOrNull { it.id == order.id } ?: order }.filter { filter.includes(it) }
    // Hidden while loading or after a failure, so "empty" only means a finished, successful load.
    // The list can be non-empty and still show nothing when every polled status has left the
    // group.
    if (shown.isEmpty() && !loading && !failed) Text(filter.empty)
    shown.forEach { order ->
        OutlinedCard(Modifier.fillMaxWidth().clickable { onOpen(order) }) {
            Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The short reference is the id's first 8 characters in upper case. For
                    // example, "3f9a2c1d-…" shows as "#3F9A2C1D".
                    Text("Pedido #${order.id.take(8).uppercase()}", fontWeight = FontWeight.Bold)
                    Text(orderStatusLabel(order.status), style = MaterialTheme.typography.bodySmall)
                }
                Text(money(order.total), fontWeight = FontWeight.Bold)
            }
        }
    }
    // Bumping refresh restarts the keyed effect: it reloads page 1 and resends unflagged queued
    // orders.
    if (failed) TextButton({ refresh++ }) { Text("No se pudieron cargar tus pedidos. Reintentar") }
    // Disabled while a load runs, so the same next page is not requested twice.
    if (hasNext) TextButton({ scope.launch { load(page + 1) } }, enabled = !loading) { Text("Ver más pedidos") }
}

/**
 * Shows the polled order's status at once, while the receipt loads separately and is replaced each
 * time the status changes.
 */
@Composable
fun OrderDetail(order: Order, model: TlenViewModel, onContact: () -> Unit) {
    // Reloaded when the status changes, so the receipt follows the order.
    val receipt by produceState<OrderReceipt?>(null, order.id, order.status) { value = model.orderDetails(order.id) ?: value }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Pedido #${order.id.take(8).uppercase()}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(orderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
        // Copied to a local value so the delegated property can be smart-cast.
        val current = receipt
        if (current == null) {
            Text("Cargando el recibo…", style = MaterialTheme.typography.bodySmall)
        } else {
            current.businessName?.let { Text(it, fontWeight = FontWeight.Bold) }
            current.destination?.let { Text("Entrega en ${it.label}") }
            current.driver?.let { Text("Repartidor: ${it.name}") }
            HorizontalDivider()
            current.items.forEach { item -> ReceiptRow("${item.quantity} × ${item.name}", money(item.total)) }
            HorizontalDivider()
            current.goods?.let { ReceiptRow("Productos", money(it)) }
            // Service, tip and both discounts appear only when positive; delivery and total always
            // appear.
            if (current.service > 0L) ReceiptRow("Costo del servicio", money(current.service))
            // The delivery label depends on the delivery mode and on whether the minimum price was
            // applied.
            ReceiptRow(deliveryPriceLabel(current.deliveryMode, current.minimumApplied), money(current.delivery))
            if (current.tip > 0L) ReceiptRow("Propina", money(current.tip))
            // Discounts are shown with a leading minus sign because they reduce the total.
            if (current.pointsDiscount > 0L) ReceiptRow("Fidepuntos", "−${money(current.pointsDiscount)}")
            if (current.referralDiscount > 0L) ReceiptRow("Crédito de referidos", "−${money(current.referralDiscount)}")
            ReceiptRow("Total", money(current.total))
            Text(PaymentMethod.label(current.paymentMethod), style = MaterialTheme.typography.bodySmall)
            current.invoice?.let { Text(it.label, style = MaterialTheme.typography.bodySmall) }
        }
        val active = order.status != "delivered" && order.status != "cancelled"
        // The driver is taken from the receipt or from the order, so the contact button can appear
        // before the receipt loads.
        if (active && (receipt?.driver != null || order.driverName != null)) OrderContactButton(onContact)
        if (order.status == "delivered") {
            // key(order.id) gives each order its own rating button state.
            if (receipt?.driver != null || order.driverName != null) key(order.id) {
                // The first call passes no value; the second passes the value the button supplies.
                ReviewOrderButton({ model.rating(order.id, "driver") }, { model.rating(order.id, "driver", it) }, "Valorar al repartidor")
            }
            // Shown only for orders that carry a business id.
            order.businessId?.let { BusinessReviewPanel(it, model) }
        }
    }
}

/**
 * The label takes the remaining width through weight, so a long item name wraps while the amount
 * stays at the right edge.
 */
@Composable
private fun ReceiptRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
