/*
 * Shows an admin dialog with a driver's last shared location, fetched through the view model, and
 * lets the admin reload it on demand. Two remembered values drive it: a refresh counter that
 * restarts the load effect when bumped, and the loaded Result, where null means a load is in
 * progress. The dialog body branches on that Result: a progress bar while loading, an error on
 * failure, a map link when a position exists, and otherwise a message chosen by the status code.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.AdminDriver
import com.jalritec.app.data.AdminDriverLocation
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@Composable
fun AdminDriverLocationDialog(
    vm: AdminViewModel,
    driver: AdminDriver,
    close: () -> Unit,
) {
    // Both states are keyed on driver.id, so opening the dialog for another driver starts again
    // from counter 0 and an empty result.
    var refresh by remember(driver.id) { mutableIntStateOf(0) }
    var location: Result<AdminDriverLocation>? by remember(driver.id) {
        mutableStateOf(null)
    }
    // Reload whenever the driver changes or a refresh is requested.
    LaunchedEffect(driver.id, refresh) {
        // Clearing first brings back the progress bar and disables the Actualizar button until the
        // new result arrives, so repeated taps cannot pile up reloads.
        location = null
        location = contactResult { vm.driverLocation(driver.id) }
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(driver.name) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A failed Result becomes null here, which selects the error message below.
                val current = location?.getOrNull()
                val point = current?.position
                when {
                    location == null ->
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    current == null -> Text("No se pudo consultar la ubicación.")
                    point != null -> {
                        // A missing updatedAt, or one that fails to parse, only drops the
                        // timestamp line. The map link is still shown.
                        current.updatedAt?.let { raw ->
                            val formatted = runCatching {
                                // A null from parse is turned into an exception so runCatching
                                // yields null instead of formatting nothing.
                                val utc = requireNotNull(
                                    SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ssXXX",
                                        Locale.US,
                                    ).parse(raw),
                                )
                                SimpleDateFormat(
                                    "h:mm:ss a",
                                    Locale.forLanguageTag("es-DO"),
                                ).apply {
                                    // The UTC instant is shown in Santo Domingo local time, so
                                    // 14:05:00Z displays as 10:05:00 in the morning.
                                    timeZone =
                                        TimeZone.getTimeZone("America/Santo_Domingo")
                                }.format(utc)
                            }.getOrNull()
                            formatted?.let { Text("Última ubicación compartida · $it") }
                        }
                        MapDirections(point, "Abrir ubicación en el mapa")
                    }
                    else -> Text(
                        when (current.status) {
                            "not_shared" ->
                                "El repartidor no ha activado el permiso para compartir su posición."
                            "paused" -> "El repartidor está fuera de turno."
                            "waiting" ->
                                "Esperando una ubicación reciente del teléfono."
                            else -> "La ubicación no está disponible para esta cuenta."
                        },
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { refresh++ },
                enabled = location != null,
            ) { Text("Actualizar") }
        },
        dismissButton = { TextButton(close) { Text("Cerrar") } },
    )
}
