/*
 * Renders a card that opens a dialog where a driver picks one of their customers and proposes a
 * fixed per-ride rate for that customer. The dialog has two views, chosen by whether a customer is
 * selected: a searchable, paged customer list, and a rate form for the selected customer. A single
 * LaunchedEffect keyed on the query, page number and a reload counter refetches the list through
 * the view model. Submitting the form sends the proposal, then either closes the dialog or shows
 * the error. RateCustomerRow draws each customer with their approved rate and proposal status.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DriverRateCustomer
import com.jalritec.app.data.Page
import com.jalritec.app.domain.money
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The card only sets the open flag; all dialog state lives inside the open branch, so it starts
 * fresh each time the dialog is opened.
 */
@Composable
fun DriverCustomerRatesPanel(vm: TlenViewModel) {
    var open by remember { mutableStateOf(false) }
    OutlinedCard(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Outlined.Contacts, contentDescription = null)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Tarifas fijas por cliente", fontWeight = FontWeight.SemiBold)
                Text(
                    "Disponible próximamente",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    // Every remembered value below leaves composition when open turns false. Reopening resets the
    // query to empty, the page to 1 and the selection to none.
    if (open) {
        var query by remember { mutableStateOf("") }
        var page by remember { mutableIntStateOf(1) }
        var reload by remember { mutableIntStateOf(0) }
        var result by remember { mutableStateOf<Page<DriverRateCustomer>?>(null) }
        var error by remember { mutableStateOf<String?>(null) }
        var chosen by remember { mutableStateOf<DriverRateCustomer?>(null) }
        var amount by remember { mutableStateOf("") }
        var saving by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // A change to any key cancels the running fetch and starts a new one. That cancellation is
        // what turns the delay below into a debounce, since a keystroke within 250 ms drops the
        // pending request. Bumping reload refetches with unchanged query and page.
        LaunchedEffect(query, page, reload) {
            // Clearing result first makes the list branch show the progress bar while loading.
            // Clearing error removes the retry button.
            result = null
            error = null
            // Debounce only while the user is typing a search
            if (query.isNotBlank()) delay(250)
            // Any failure maps to one fixed message, so the retry branch in the list view is shown
            // whatever the cause.
            contactResult { vm.driverRateCustomers(query, page) }
                .onSuccess { result = it }
                .onFailure { error = "No se pudieron cargar tus clientes." }
        }

        AlertDialog(
            onDismissRequest = { if (!saving) open = false },
            title = { Text(if (chosen == null) "Tarifas fijas por cliente" else "Proponer tarifa") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Copied to a local val so Kotlin can smart-cast it; a delegated state
                    // property can't be smart-cast to non-null.
                    val selected = chosen
                    if (selected != null) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            RateCustomerRow(selected, selected = true)
                        }
                        // Input is capped at 10 characters and is only parsed when Enviar is
                        // pressed.
                        OutlinedTextField(
                            value = amount,
                            onValueChange = { amount = it.take(10) },
                            label = { Text("Tarifa por carrera") },
                            singleLine = true,
                            enabled = !saving,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            "La tarifa se aplica después de la aprobación del administrador.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        Text("Elige un cliente al que ya hayas entregado un pedido.")
                        // Any edit resets page to 1 so a new search never starts on a later page,
                        // and the query is capped at 80 characters.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { query = it.take(80); page = 1 },
                            label = { Text("Buscar cliente") },
                            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // Local copy for the same smart-cast reason as selected. The when order
                        // matters: an error wins over a loading state, and loading wins over an
                        // empty page.
                        val current = result
                        when {
                            // Incrementing reload restarts the fetch effect, which clears error
                            // before retrying.
                            error != null -> TextButton(onClick = { reload += 1 }) { Text("Reintentar") }
                            current == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                            current.data.isEmpty() -> Text("No se encontraron clientes.")
                            else -> {
                                LazyColumn(
                                    modifier = Modifier.heightIn(max = 245.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // Items are keyed by customer id, so ids must be unique within
                                    // a page or LazyColumn throws.
                                    items(current.data, key = { it.id }) { customer ->
                                        Card(
                                            onClick = {
                                                chosen = customer
                                                amount = (customer.proposed ?: customer.approved)
                                                    ?.let { java.math.BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty()
                                                error = null
                                            },
                                            shape = RoundedCornerShape(16.dp),
                                            colors = CardDefaults.cardColors(
                                                containerColor = MaterialTheme.colorScheme.surface
                                            )
                                        ) { RateCustomerRow(customer, false) }
                                    }
                                }
                                // Anterior relies on the local page counter, while Siguiente
                                // relies on the server's next field. A page that isn't the last
                                // therefore always offers both.
                                Row(verticalAlignment = Alignment.Top) {
                                    if (page > 1) TextButton(onClick = { page -= 1 }) { Text("Anterior") }
                                    if (current.next != null) {
                                        TextButton(onClick = { page += 1 }) { Text("Siguiente") }
                                    }
                                }
                            }
                        }
                    }
                    // Shown in both views, so validation and save errors appear under the form and
                    // load errors appear under the list.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                val selected = chosen
                Button(
                    enabled = selected != null && !saving,
                    onClick = {
                        val value = amount.replace(",", ".").toDoubleOrNull()
                        if (selected == null || value == null || value <= 0) {
                            // A comma is turned into a dot before parsing, so "12,5" becomes 12.5.
                            // Input such as "1,234.5" becomes "1.234.5" and fails to parse. Zero,
                            // negative or unparseable input stops here without any network call.
                            error = "Ingresa una tarifa válida mayor a 0."
                            return@Button
                        }
                        saving = true
                        error = null
                        scope.launch {
                            // On success the dialog closes and the reload bump refetches the
                            // customer list. On failure the form stays open with the server
                            // message, or the fallback text if there is none; no refetch runs,
                            // since it would clear that message.
                            runCatching { vm.proposeDriverRate(selected.id, Math.round(value * 100)) }
                                .onSuccess { open = false; reload += 1 }
                                .onFailure { error = it.message ?: "No se pudo enviar la propuesta." }
                            // This runs after either outcome.
                            saving = false
                        }
                    }
                ) {
                    // While saving, the button is disabled and the spinner replaces its label.
                    // Dismissing the dialog and cancelling are also blocked until the request
                    // finishes.
                    if (saving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 3.dp)
                    else Text("Enviar")
                }
            },
            dismissButton = {
                if (chosen != null) {
                    // Returns to the list view. The typed amount is kept but is overwritten when
                    // the next customer is picked.
                    TextButton(
                        enabled = !saving,
                        onClick = { chosen = null; error = null }
                    ) { Text("Cancelar") }
                }
            }
        )
    }
}

/**
 * Draws one customer row. The selected form has a larger avatar and no trailing arrow, and is used
 * as the header of the rate form.
 */
@Composable
private fun RateCustomerRow(customer: DriverRateCustomer, selected: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        DriverAvatar(
            name = customer.name,
            imageUrl = customer.imageUrl,
            modifier = Modifier.size(if (selected) 52.dp else 44.dp)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(customer.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // Only an approved rate gets the primary-coloured "Vigente" line. The status line
            // below it is separate.
            customer.approved?.let {
                Text(
                    "Vigente · ${money(it)}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // For example, status "pending" with proposed 20 gives "Pendiente · " followed by
            // money(20), and "pending" with no proposal gives just "Pendiente". Any other status
            // yields no line when an approved rate exists, because the "Vigente" line already
            // covers it, and "Sin tarifa fija" otherwise.
            val status = when (customer.status) {
                "pending" -> customer.proposed?.let { "Pendiente · ${money(it)}" } ?: "Pendiente"
                "rejected" -> "Última propuesta rechazada"
                "revoked" -> "Tarifa retirada"
                else -> if (customer.approved == null) "Sin tarifa fija" else null
            }
            status?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The arrow marks rows in the list as tappable. The selected row sits in a plain Surface
        // and has no arrow.
        if (!selected) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}
