/*
 * Builds the Compose inputs for a delivery address: a free-text reference field capped in length,
 * and an editor that turns typed text, a map pick, the phone's location or a lookup suggestion
 * into a Point reported through onPoint. The editor keeps two strings: the text in the field and
 * the last confirmed label. When they differ and the text has at least three characters, a delayed
 * lookup fills the suggestion buttons. Map picks and device location each raise a shared request
 * counter before reverse geocoding in the background, so only the newest selection can write its
 * result back. Picking a suggestion also raises the counter, which discards any geocoding still
 * pending.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Point
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DeliveryReferenceField(
    reference: String,
    change: (String) -> Unit,
    enabled: Boolean,
) {
    // Input is cut to 200 characters with take, so longer pasted text is truncated rather than
    // rejected.
    OutlinedTextField(
        value = reference,
        onValueChange = { change(it.take(200)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Referencia") },
        placeholder = { Text("Indicaciones para encontrar la dirección") },
        maxLines = 3,
    )
}

@Composable
fun AddressEditor(
    title: String,
    placeholder: String,
    point: Point?,
    onPoint: (Point?) -> Unit,
    modifier: Modifier = Modifier,
    offerDeviceLocation: Boolean = true,
    enabled: Boolean = true,
    showMap: Boolean = false,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val openMap = LocalDeliveryMap.current
    val scope = rememberCoroutineScope()
    // Only the field text, the confirmed label and the map flag use rememberSaveable. Suggestions,
    // the geocoded point, the request counter and the hint start over after the state is
    // recreated.
    var address by rememberSaveable { mutableStateOf(point?.label.orEmpty()) }
    var suggestions by remember { mutableStateOf<List<Point>>(emptyList()) }
    var geocodedPoint by remember { mutableStateOf<Point?>(null) }
    // Every selection path increments this counter. A background job captures the value it saw and
    // writes its result only if the counter still matches.
    var latestRequestId by remember { mutableIntStateOf(0) }
    var hint by remember { mutableStateOf<String?>(null) }
    var selectedAddress by rememberSaveable { mutableStateOf(point?.label) }
    var selectedFromMap by rememberSaveable { mutableStateOf(false) }
    // If the field already holds text, e.g. "Calle 5", that text becomes the label and no reverse
    // geocoding runs. If the field is blank, a fixed label is shown and reported at once, and the
    // coordinates are then resolved to a real address.
    val selectMapPoint: (Double, Double) -> Unit = { lat: Double, lon: Double ->
        selectedFromMap = true
        latestRequestId += 1
        val requestId = latestRequestId
        val originalLabel = address.trim()
        val fallbackLabel = "Punto marcado en el mapa"
        val label = originalLabel.ifBlank { fallbackLabel }
        if (originalLabel.isBlank()) address = label
        selectedAddress = address.trim()
        geocodedPoint = Point(label, lat, lon)
        onPoint(geocodedPoint)
        hint = "Punto exacto guardado."
        if (originalLabel.isBlank()) {
            scope.launch {
                val reverse = reverseGeocode(context, lat, lon)
                // Results of an older selection are dropped.
                if (latestRequestId == requestId && address == fallbackLabel) {
                    // A blank reverse-geocoding result is replaced by a second fixed label. The
                    // check above also drops the result if the user has typed over the fixed label
                    // in the meantime.
                    val resolvedLabel = reverse.ifBlank { "Punto exacto en el mapa" }
                    address = resolvedLabel
                    selectedAddress = address.trim()
                    geocodedPoint = Point(resolvedLabel, lat, lon)
                    onPoint(geocodedPoint)
                }
            }
        }
    }

    // Any change to these keys cancels the running effect, including its delay. As a result, each
    // keystroke restarts the 350 ms wait before a search.
    LaunchedEffect(address, geocodedPoint, selectedAddress) {
        suggestions = emptyList()
        val typed = address.trim()
        // Suggestions were already cleared above. Skipping the search when the text equals the
        // confirmed label stops a chosen suggestion from searching for itself.
        if (typed.length < 3 || typed == selectedAddress) return@LaunchedEffect
        delay(350)
        // Passes the latest known coordinates, preferring the point geocoded in this editor over
        // the caller's point.
        suggestions = AddressLookup.search(context, typed, geocodedPoint ?: point)
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Editing keeps the existing coordinates and only relabels them with the trimmed text.
            // Blank text reports null instead.
            TextField(
                value = address,
                onValueChange = {
                    address = it.take(200)
                    if (point != null || geocodedPoint != null) onPoint((point ?: geocodedPoint)?.copy(label = address.trim())?.takeIf { p -> p.label.isNotBlank() })
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { Text("Dirección") },
                placeholder = { Text(placeholder) },
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
            )
            // Focus is cleared and the keyboard hidden before the map opens. The map receives the
            // current point and selectMapPoint as its callback.
            if (showMap && enabled) OutlinedButton(
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    openMap(DeliveryMapRequest(point ?: geocodedPoint, selectMapPoint))
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (selectedFromMap) "Cambiar punto en el mapa" else "Elegir en el mapa") }
            // Unlike a map pick, the phone's location is reported only after reverse geocoding
            // returns, and it overwrites whatever is in the field. The second lambda lets
            // DeviceCoordinates put its own message in the hint.
            if (offerDeviceLocation && enabled) DeviceCoordinates(
                { lat: Double, lon: Double ->
                    latestRequestId += 1
                    val requestId = latestRequestId
                    selectedFromMap = false
                    // The label stays empty until reverse geocoding finishes.
                    geocodedPoint = Point("", lat, lon)
                    hint = "Buscando una dirección cercana…"
                    scope.launch {
                        val label = reverseGeocode(context, lat, lon)
                        // Results of an older selection are dropped.
                        if (latestRequestId == requestId) {
                            address = label
                            selectedAddress = label.trim()
                            onPoint(Point(label, lat, lon))
                            hint = null
                        }
                    }
                },
                { hint = it },
            )
            hint?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (suggestions.isNotEmpty()) {
                Text("Direcciones sugeridas", style = MaterialTheme.typography.labelMedium)
                suggestions.forEach {
                    // Raising the counter discards any pending reverse geocoding. Setting
                    // selectedAddress equal to the new text stops the effect from searching again.
                    FilledTonalButton(onClick = {
                        latestRequestId += 1
                        selectedFromMap = false
                        address = it.label
                        selectedAddress = it.label
                        onPoint(it)
                        suggestions = emptyList()
                        hint = null
                    }, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(it.label) }
                }
            }
            // Appears only when the caller's point is non-null. If no label has been confirmed, it
            // falls back to the phone-location wording.
            if (point != null) Text(
                selectedAddress?.let { "Punto elegido: $it" } ?: "Ubicación del teléfono elegida",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            else if (!offerDeviceLocation) Text(
                "Escribe el nombre y el municipio, y elige una sugerencia.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
