/*
 * The driver's own data on the Perfil page: delivered orders, the rating breakdown, and a form for
 * phone, city, vehicle and bio filled from the profile. The server asks for the current password
 * when the phone changes; its message is shown on a refusal.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DriverProfile
import com.jalritec.app.data.DriverProfileUpdate
import kotlinx.coroutines.launch

@Composable
fun DriverProfileForm(vm: TlenViewModel, profile: DriverProfile?, updated: (DriverProfile) -> Unit) {
    var phone by remember(profile) { mutableStateOf(profile?.phone?.removePrefix("+1").orEmpty()) }
    var city by remember(profile) { mutableStateOf(profile?.city.orEmpty()) }
    var vehicle by remember(profile) { mutableStateOf(profile?.vehicle.orEmpty()) }
    var bio by remember(profile) { mutableStateOf(profile?.bio.orEmpty()) }
    var current by remember(profile) { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val cleanPhone = normalizeDominicanPhone(phone)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        profile?.let {
            Text("Entregas realizadas: ${it.deliveredOrders}")
            // The breakdown counts the ratings from 5 stars down to 1.
            Text(it.ratingBreakdown.mapIndexed { index, count -> "${5 - index}★ $count" }.joinToString(" · "))
        }
        DominicanPhoneField(phone, { phone = it }, saving)
        Field(city, { city = it.take(100) }, "Ciudad", saving)
        Field(vehicle, { vehicle = it.take(100) }, "Vehículo", saving)
        Field(bio, { bio = it.take(500) }, "Sobre ti", saving)
        PasswordField(current, { current = it.take(72) }, "Contraseña actual", saving)
        notice?.let { Text(it) }
        Button(
            onClick = {
                saving = true
                notice = null
                scope.launch {
                    runCatching { vm.updateDriverProfile(DriverProfileUpdate(cleanPhone.orEmpty(), city.trim(), vehicle.trim(), bio.trim(), current.ifEmpty { null })) }
                        .onSuccess { updated(it); notice = "Perfil guardado." }
                        .onFailure { notice = accountError(it, "No se pudo guardar el perfil.") }
                    saving = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = profile != null && !saving && cleanPhone != null,
        ) { Text("Guardar perfil") }
    }
}
