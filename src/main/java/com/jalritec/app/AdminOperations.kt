/*
 * Renders the admin panels for reconciling payments, reviewing one order and managing account
 * memberships, all driven by a shared AdminViewModel. Each panel reads lists and filters from the
 * view model and sends user actions back through its methods. The view model's busy flag disables
 * every button, chip and field, and stops dialogs from being dismissed while a request runs. Which
 * dialog is open is kept in local Compose state, and the order detail dialog is fed an
 * AdminOrderDetail by its caller. Saves hand the view model a callback that closes or clears the
 * dialog, so the dialog stays open until that callback runs.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalritec.app.data.AdminDirectoryAccount
import com.jalritec.app.data.AdminMembership
import com.jalritec.app.data.AdminOrderDetail
import com.jalritec.app.data.AdminPayment
import com.jalritec.app.domain.money

/**
 * Maps account type codes to display labels; a code missing here is shown raw, so an unknown type
 * "vendor" would print as "vendor".
 */
private val types = mapOf("customer" to "Cliente", "driver" to "Motorista", "merchant" to "Negocio", "admin" to "Administración")
/**
 * The statuses an admin can pick in the membership editor, in chip order; "expired" is left out,
 * so it can be displayed but never chosen.
 */
private val membershipOptions = mapOf("pending" to "Pendiente", "active" to "Activa", "paused" to "Pausada")

@Composable
fun AdminPaymentsPanel(vm: AdminViewModel) {
    // The payment whose confirm dialog is open; null means no dialog.
    var selected by remember { mutableStateOf<AdminPayment?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The chip matching vm.paymentFilter is drawn selected, and tapping one asks the view
        // model to reload the list for that filter code.
        FilterChip(vm.paymentFilter == "pending", { vm.filterPayments("pending") }, label = { Text("Por conciliar") }, enabled = !vm.busy)
        FilterChip(vm.paymentFilter == "cash_due", { vm.filterPayments("cash_due") }, label = { Text("Efectivo por cobrar") }, enabled = !vm.busy)
        FilterChip(vm.paymentFilter == "confirmed", { vm.filterPayments("confirmed") }, label = { Text("Confirmados") }, enabled = !vm.busy)
    }
    // The empty message is held back while busy, so an in-flight reload does not flash "no
    // payments".
    if (vm.payments.isEmpty() && !vm.busy) Text("No hay pagos para este filtro.")
    vm.payments.forEach { payment ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(money(payment.total), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // Shows only the first eight characters of the id, upper-cased, as a short order
                // number.
                Text("#${payment.id.take(8).uppercase()} · ${payment.customer}")
                Text(payment.business ?: "Delivery independiente")
                payment.destination?.let { LocationLabel(it) }
                payment.reference?.let { Text("Referencia bancaria: $it") }
                // For cash on delivery the label depends on the active filter, not on the payment
                // itself: under "confirmed" it reads as collected, under any other filter as still
                // due.
                if (payment.paymentMethod == "cash_on_delivery") Text(if (vm.paymentFilter == "confirmed") "Efectivo cobrado" else "Efectivo por cobrar")
                TextButton({ vm.openOrder(payment.id) }, enabled = !vm.busy) {
                    Text("Revisar pedido")
                }
                // Bank confirmation is offered only in the "pending" view and never for cash on
                // delivery, which has no bank transfer to match.
                if (vm.paymentFilter == "pending" && payment.paymentMethod != "cash_on_delivery") {
                    TextButton({ selected = payment }, enabled = !vm.busy) {
                        Text("Confirmar en banco")
                    }
                }
            }
        }
    }
    selected?.let { payment ->
        var reference by remember(payment.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!vm.busy) selected = null },
            title = { Text("Confirmar pago de ${money(payment.total)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Confirma el abono de ${payment.customer} en tu banco antes de liberar el pedido.")
                    // Input is cut to 100 characters. Confirm stays disabled until the trimmed
                    // text is 4 to 100 letters, digits, dots, underscores or hyphens, so "AB-12"
                    // passes and "AB 12" fails.
                    Field(reference, { reference = it.take(100) }, "Referencia bancaria", vm.busy)
                }
            },
            confirmButton = {
                TextButton({ vm.confirmPayment(payment.id, reference.trim()) }, enabled = !vm.busy && Regex("[0-9A-Za-z._-]{4,100}").matches(reference.trim())) {
                    Text("Confirmar pago")
                }
            },
            dismissButton = { TextButton({ selected = null }, enabled = !vm.busy) { Text("Cancelar") } }
        )
        // Close the dialog once the payment is no longer in the list.
        LaunchedEffect(vm.payments) { if (vm.payments.none { it.id == payment.id }) selected = null }
    }
}

/**
 * Shows one order in a scrollable dialog: parties, locations, items, a price breakdown, payment
 * state, the event history and internal notes, plus a field for adding a note.
 */
@Composable fun AdminOrderDetailDialog(detail: AdminOrderDetail, vm: AdminViewModel) {
    val order = detail.order
    // The draft note is keyed on order.id, so opening a different order discards an unsaved draft.
    var note by remember(order.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!vm.busy) vm.closeOrder() },
        title = { Text("Pedido #${order.id.take(8).uppercase()}") },
        text = {
            Column(Modifier.heightIn(max = 510.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(order.customer, fontWeight = FontWeight.Bold)
                Text(order.business ?: "Compra global")
                order.driver?.let { Text("Motorista: $it") }
                detail.origin?.let { Text("Recogida: ${it.label}") }
                // Only the destination gets map directions; the pickup is shown as plain text.
                detail.destination?.let { LocationLabel(it.label); MapDirections(it) }
                CustomerContact(order.phone)
                HorizontalDivider()
                Text("Productos solicitados", fontWeight = FontWeight.Bold)
                detail.items.forEach { Text("${it.quantity} × ${it.name} · ${money(it.total)}") }
                HorizontalDivider()
                // Each part of the breakdown is shown as the detail holds it; the Total line uses
                // order.total and is not summed from the parts above it.
                listOf(
                    "Productos" to detail.goods, "Comisión" to detail.commission,
                    "Envío" to detail.delivery, "Propina" to detail.tip, "Total" to order.total
                ).forEach { (label, value) ->
                    Text("$label · ${money(value)}", fontWeight = if (label == "Total") FontWeight.Bold else FontWeight.Normal)
                }
                // A bank reference on the order is taken as proof the payment was confirmed.
                order.reference?.let { Text("Pago confirmado · $it") }
                if (order.paymentMethod == "cash_on_delivery") {
                    // Cash is shown as collected once confirmedAt is set, otherwise as still due
                    // on delivery.
                    Text(if (order.confirmedAt != null) "Efectivo cobrado" else "Efectivo contra entrega · Por cobrar")
                }
                // A transfer without a bank reference can be released here with the same
                // reference check as the payments panel.
                if (order.reference == null && order.paymentMethod != "cash_on_delivery") {
                    var reference by remember(order.id) { mutableStateOf("") }
                    Field(reference, { reference = it.take(100) }, "Referencia bancaria", vm.busy)
                    TextButton({ vm.release(order.id, reference.trim()) }, enabled = !vm.busy && Regex("[0-9A-Za-z._-]{4,100}").matches(reference.trim())) { Text("Liberar pedido") }
                }
                HorizontalDivider()
                Text("Historial del pedido", fontWeight = FontWeight.Bold)
                detail.events.forEach { Text("${it.reason} · ${it.actor}\n${it.created}") }
                Text("Notas internas", fontWeight = FontWeight.Bold)
                detail.notes.forEach { Text("${it.actor}: ${it.text}") }
                // The note is capped at 1500 characters as it is typed.
                OutlinedTextField(note, { note = it.take(1500) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("Nueva nota interna") }, maxLines = 4)
                // The trimmed note is sent, and the field is cleared only when addOrderNote
                // invokes the callback, so the text stays if that never happens.
                TextButton({ vm.addOrderNote(order.id, note.trim()) { note = "" } }, enabled = !vm.busy && note.isNotBlank()) { Text("Guardar nota") }
            }
        },
        confirmButton = { TextButton(vm::closeOrder, enabled = !vm.busy) { Text("Cerrar") } }
    )
}

@Composable
fun AdminDirectoryPanel(vm: AdminViewModel, memberships: Boolean) {
    // The search text survives configuration changes and starts from the view model's last query,
    // or empty if there is none.
    var query by rememberSaveable { mutableStateOf(vm.userQuery.orEmpty()) }
    var selected by remember { mutableStateOf<AdminDirectoryAccount?>(null) }
    // One composable serves two screens: memberships mode lists vm.memberships with membership
    // details, otherwise vm.users with a search box and signup date.
    val users = if (memberships) vm.memberships else vm.users
    if (!memberships) {
        Field(query, { query = it.take(100) }, "Nombre, teléfono o dirección", vm.busy)
        // Only the "Buscar" tap starts a search; typing alone does not query.
        OutlinedButton({ vm.searchUsers(query) }, enabled = !vm.busy) { Text("Buscar") }
    }
    if (users.isEmpty() && !vm.busy) Text("No se encontraron cuentas.")
    users.forEach { user ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(user.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("${types[user.type] ?: user.type} · ${user.phone}")
                Text(user.location ?: "Ubicación sin registrar")
                if (memberships) {
                    // "expired" maps to "Vencida", a known status to its label, and anything else,
                    // including null, to "Sin membresía". With plan null, display "active" and no
                    // expiry, the line reads just "Activa".
                    val membership = if (user.membershipDisplay == "expired") "Vencida" else membershipOptions[user.membershipDisplay] ?: "Sin membresía"
                    Text(listOfNotNull(user.plan, membership, user.expires?.let { "Vence $it" }).joinToString(" · "))
                } else user.created?.take(10)?.let { Text("Alta: $it") }
                // Memberships can be managed only for customer and merchant accounts; other types
                // get no button.
                if (user.type in listOf("customer", "merchant")) {
                    TextButton({ selected = user }, enabled = !vm.busy) {
                        Text(if (user.membershipStatus == null) "Asignar membresía" else "Gestionar membresía")
                    }
                }
            }
        }
    }
    // The save tells the view model which section it came from, and the editor closes only through
    // the callback it passes.
    selected?.let { user ->
        MembershipEditor(user, vm.busy, { selected = null }) { membership ->
            vm.saveMembership(if (memberships) AdminSection.Memberships else AdminSection.Users, user.id, membership) { selected = null }
        }
    }
}

/**
 * An edit dialog for one account's membership. It reports the result through save and leaves the
 * network call to the caller.
 */
@Composable private fun MembershipEditor(
    user: AdminDirectoryAccount,
    busy: Boolean,
    close: () -> Unit,
    save: (AdminMembership) -> Unit
) {
    var plan by remember(user.id) { mutableStateOf(user.plan.orEmpty()) }
    // With no current status the editor starts at "pending". All three fields are keyed on
    // user.id, so switching accounts reloads them.
    var status by remember(user.id) { mutableStateOf(user.membershipStatus ?: "pending") }
    var expires by remember(user.id) { mutableStateOf(user.expires.orEmpty()) }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text("Membresía de ${user.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(plan, { plan = it.take(80) }, "Plan", busy)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per selectable status; tapping one replaces the choice, so exactly
                    // one stays selected.
                    membershipOptions.forEach { (value, label) -> FilterChip(status == value, { status = value }, label = { Text(label) }, enabled = !busy) }
                }
                // The expiry is capped at 10 characters. Save needs a non-blank plan and an expiry
                // that is either blank, sent as null, or shaped as four, two and two digits joined
                // by hyphens.
                Field(expires, { expires = it.take(10) }, "Vencimiento (AAAA-MM-DD)", busy)
            }
        },
        confirmButton = { TextButton({ save(AdminMembership(plan.trim(), status, expires.ifBlank { null })) }, enabled = !busy && plan.isNotBlank() && (expires.isBlank() || Regex("\\d{4}-\\d{2}-\\d{2}").matches(expires))) { Text("Guardar") } },
        dismissButton = { TextButton(close, enabled = !busy) { Text("Cancelar") } }
    )
}
