/*
 * Shows the customer's purchase preferences (preferred payment method and preferred driver) as
 * local drafts that are only sent when the user presses save. CustomerPreferencesPanel copies the
 * saved values from the view model into editable state, lets the user change them, and opens
 * PreferredDriverPicker to search for a driver. The picker returns the chosen driver through a
 * callback. PreferredDriverCard draws a driver both as the read-only current choice and as a
 * tappable search result.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.PreferredDriver
import com.jalritec.app.domain.money
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CustomerPreferencesPanel(vm: TlenViewModel, token: String) {
    // Reloads the saved preferences whenever the token changes; the value returned by
    // contactResult is not used, so the screen reflects the refresh only through
    // vm.customerPreferences.
    LaunchedEffect(token) { contactResult { vm.refreshCustomerPreferences(token) } }
    val saved = vm.customerPreferences
    // Keying on saved throws away the unsaved drafts and reseeds them whenever the view model's
    // saved preferences stop comparing equal to the previous ones.
    var preferredPayment by remember(token, saved) { mutableStateOf(saved.payment) }
    var preferredDriver by remember(token, saved) { mutableStateOf(saved.driver) }
    var selectingDriver by remember(token) { mutableStateOf(false) }
    var saving by remember(token) { mutableStateOf(false) }
    var saveError by remember(token) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    CustomerPanel(title = "Preferencias de compra") {
        Text("Método de pago preferido", style = MaterialTheme.typography.titleSmall)
        // A null value means no fixed method ("choose on each order"), so it is a real option and
        // also the one selected when saved.payment is null.
        listOf(
            null to "Elegir en cada pedido",
            "cash_on_delivery" to "Efectivo contra entrega",
            "bank_transfer" to "Transferencia bancaria"
        ).forEach { (value, label) ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .selectable(
                        selected = preferredPayment == value,
                        enabled = !saving,
                        role = Role.RadioButton,
                        onClick = {
                            preferredPayment = value
                            saveError = null
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // onClick is null so the whole row, through selectable, is the single click target
                // with the radio-button role; otherwise the button and the row would handle taps
                // separately.
                RadioButton(
                    selected = preferredPayment == value,
                    onClick = null,
                    enabled = !saving
                )
                Text(label)
            }
        }

        HorizontalDivider()

        Text("Repartidor preferido", style = MaterialTheme.typography.titleSmall)
        // Passing no choose callback makes the card read-only, with no "Elegir" label and no click
        // handling.
        preferredDriver?.let { PreferredDriverCard(it) } ?: Text("Sin repartidor seleccionado")
        Text(
            "Tendrá el primer minuto para aceptar tus pedidos confirmados. Después se ofrecen a los demás repartidores.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { selectingDriver = true }, enabled = !saving) {
                Text(if (preferredDriver == null) "Elegir" else "Cambiar")
            }
            // Removing the driver only clears the draft; nothing is sent until the save button is
            // pressed.
            if (preferredDriver != null) {
                TextButton(onClick = { preferredDriver = null; saveError = null }, enabled = !saving) {
                    Text("Quitar")
                }
            }
        }

        saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Drivers are compared by id only, so a driver object with the same id but refreshed
        // details does not enable saving; for example, saved driver 7 and draft driver 7 with a
        // new rating give no change.
        val hasChanges = preferredPayment != saved.payment || preferredDriver?.id != saved.driver?.id
        Button(
            onClick = {
                saving = true
                saveError = null
                scope.launch {
                    // Only the driver id is sent; on success the drafts are replaced with what the
                    // call returns, so they match the stored values rather than what was picked.
                    when (val result = vm.saveCustomerPreferences(token, preferredPayment, preferredDriver?.id)) {
                        is AppActionResult.Success -> {
                            preferredPayment = result.payload.payment
                            preferredDriver = result.payload.driver
                        }
                        is AppActionResult.Failure -> saveError = result.error.userMessage
                    }
                    // Reached after both the success and the failure branch, re-enabling the
                    // controls; the disabled state while saving blocks a second concurrent save.
                    saving = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = hasChanges && !saving
        ) {
            if (saving) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            else Text("Guardar preferencias")
        }
    }

    // The picker's remembered state leaves the composition when this flag turns false, so every
    // opening starts with an empty query and a fresh search.
    if (selectingDriver) {
        PreferredDriverPicker(
            vm = vm,
            token = token,
            close = { selectingDriver = false },
            choose = {
                preferredDriver = it
                saveError = null
                selectingDriver = false
            }
        )
    }
}

@Composable
fun PreferredDriverPicker(
    vm: TlenViewModel,
    token: String,
    close: () -> Unit,
    choose: (PreferredDriver) -> Unit
) {
    var query by remember { mutableStateOf("") }
    var retry by remember { mutableIntStateOf(0) }
    var result by remember { mutableStateOf<List<PreferredDriver>?>(null) }
    var failed by remember { mutableStateOf(false) }

    // The effect restarts whenever the query or the retry counter changes, which cancels any
    // search still waiting or running. Clearing result and failed first puts the dialog back into
    // its loading state.
    LaunchedEffect(token, query, retry) {
        result = null
        failed = false
        // Debounce typing before searching
        if (query.isNotEmpty()) delay(280)
        contactResult { vm.searchPreferredDrivers(token, query) }
            .onSuccess { result = it }
            .onFailure { failed = true }
    }

    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Cerrar") } },
        title = { Text("Elegir repartidor") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Input is cut to 80 characters before it becomes the query, so longer pastes are
                // truncated rather than rejected.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(80) },
                    label = { Text("Buscar repartidor") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // Order matters: a failure wins over loading, and null means a search is still
                // pending, while an empty list means it finished with no matches.
                when {
                    // Bumping retry is what re-runs the LaunchedEffect with the same query.
                    failed -> TextButton(onClick = { retry++ }) { Text("Toca para reintentar") }
                    result == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    // orEmpty is needed because a delegated var cannot be smart-cast after the
                    // null check.
                    result.orEmpty().isEmpty() -> Text("Puedes elegir repartidores que ya te hayan completado una entrega.")
                    else -> LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 350.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Driver ids are used as lazy-list keys and must be unique within one
                        // result list, because Compose rejects duplicate keys.
                        items(result.orEmpty(), key = { it.id }) { driver ->
                            PreferredDriverCard(driver) { choose(driver) }
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun PreferredDriverCard(driver: PreferredDriver, choose: (() -> Unit)? = null) {
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    // The content is built once as a ColumnScope lambda so both Card overloads below share the
    // same layout.
    val body: @Composable ColumnScope.() -> Unit = {
        Row(
            Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Modifier.weight on the text column makes it take the space left between the avatar
            // and the optional "Elegir" label.
            DriverAvatar(driver.name, driver.imageUrl, Modifier.size(52.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(driver.name, fontWeight = FontWeight.Bold)
                // A missing rating omits the row entirely instead of showing zero stars.
                driver.rating?.let { GoldRating(it) }
                // Both a null city and a blank city fall back to the placeholder text.
                Text(
                    driver.city?.takeIf(String::isNotBlank) ?: "Ciudad sin indicar",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    if (driver.working) "Trabajando" else "Fuera de turno",
                    style = MaterialTheme.typography.labelMedium
                )
                // The fixed-fee line appears only for drivers that have a fixed delivery price,
                // formatted with money.
                driver.fixedDelivery?.let {
                    Text(
                        "Tarifa fija · ${money(it)}",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            if (choose != null) Text("Elegir", color = MaterialTheme.colorScheme.primary)
        }
    }
    // The clickable Card overload is used only when there is a callback, so the read-only card
    // gets no click ripple or button semantics.
    if (choose == null) {
        Card(Modifier.fillMaxWidth(), shape = shape, colors = colors, content = body)
    } else {
        Card(onClick = choose, modifier = Modifier.fillMaxWidth(), shape = shape, colors = colors, content = body)
    }
}
