/*
 * Shows two cards for a driver: one picks an order radius in kilometres from preset chips or a
 * typed value and saves it through the view model, and the other toggles sharing position with
 * administration. Both cards go through the local enableLocation helper. It either tells the view
 * model that permission is already held or starts the system request for coarse and fine location.
 * The permission callback tells the view model again and sets a message when permission is still
 * missing. Every input control is disabled while vm.busy is true.
 */
package com.jalritec.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun DriverSearchAreaPanel(vm: TlenViewModel) {
    val context = LocalContext.current
    val savedRadius = vm.driverSearchRadius
    // Keyed on savedRadius, so when the view model's stored radius changes the field text resets
    // to it; with no saved radius it starts at "5".
    var value by rememberSaveable(savedRadius) {
        mutableStateOf(savedRadius?.toString() ?: "5")
    }
    // Null while the text is empty, so no chip is selected and the save button stays disabled.
    val radius = value.toIntOrNull()
    // The callback runs after the user answers the request for both permissions; it always
    // notifies the view model, then checks permission again instead of reading the result map.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { vm.driverLocationPermissionChanged()
        if (!DriverLocationService.hasPermission(context))
            vm.message = "Permite la ubicación en Android para usar el radio o compartir tu posición."
    }
    // When permission is already held, the system prompt is skipped, so the view model gets the
    // same notification either way.
    fun enableLocation() {
        if (DriverLocationService.hasPermission(context)) vm.driverLocationPermissionChanged()
        else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Radio de pedidos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(
                "Elige cuántos kilómetros alrededor de ti quieres cubrir. Tu ubicación se usa mientras estás trabajando.",
                style = MaterialTheme.typography.bodyMedium
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A chip counts as selected when the parsed text equals its value; for example,
                // typing "10" highlights the 10 km chip.
                listOf(3, 5, 10, 20).forEach { km ->
                    FilterChip(
                        selected = radius == km,
                        onClick = { value = km.toString() },
                        label = { Text("$km km", textAlign = TextAlign.Center) },
                        enabled = !vm.busy
                    )
                }
            }
            // The filter keeps only digits and at most two characters, so pasting "1a23" gives
            // "12"; values from 51 to 99 can be typed but not saved.
            OutlinedTextField(
                value = value,
                onValueChange = { value = it.filter(Char::isDigit).take(2) },
                label = { Text("Kilómetros personalizados") },
                singleLine = true,
                enabled = !vm.busy,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )
            // requireNotNull cannot throw here, because the button is enabled only when radius
            // lies in 1..50. The radius is saved before enableLocation runs, so it stays stored
            // even if permission is refused.
            Button(
                onClick = {
                    vm.setDriverSearchRadius(requireNotNull(radius))
                    enableLocation()
                },
                enabled = !vm.busy && radius in 1..50,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Guardar radio y activar ubicación") }
            // Shown only once the view model holds a radius.
            savedRadius?.let {
                Text(
                    "Radio guardado: $it km",
                    style = MaterialTheme.typography.labelMedium
                )
                // driverWorking is nullable; only an explicit true shows this prompt.
                if (vm.driverWorking == true && !vm.driverLocationReady)
                    TextButton(onClick = ::enableLocation) { Text("Activar ubicación para aplicar mi radio") }
                // A radius of 0 means no area limit
                TextButton(onClick = { vm.setDriverSearchRadius(0) }, enabled = !vm.busy) {
                    Text("Recibir todos los pedidos disponibles")
                }
            }
        }
    }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    "Compartir mi ubicación con administración",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The switch shows driverSharesLocation but writes driverLocationSharing; turning
                // it on also requests location, and turning it off only writes the flag. It stays
                // disabled while driverWorking is null.
                Switch(
                    checked = vm.driverSharesLocation,
                    onCheckedChange = { enabled ->
                        vm.driverLocationSharing = enabled
                        if (enabled) enableLocation()
                    },
                    enabled = !vm.busy && vm.driverWorking != null
                )
            }
            Text(
                "Si activas esta opción, el administrador podrá localizarte mientras estés trabajando. Puedes desactivarla en cualquier momento.",
                style = MaterialTheme.typography.bodySmall
            )
            // Offers another try when sharing is on and the driver is working but location is not
            // ready yet, such as after the permission prompt was refused.
            if (vm.driverSharesLocation && vm.driverWorking == true && !vm.driverLocationReady)
                TextButton(onClick = ::enableLocation) { Text("Activar ubicación para compartirla") }
        }
    }
}
