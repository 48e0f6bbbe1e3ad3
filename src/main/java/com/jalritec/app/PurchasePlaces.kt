/*
 * Shows purchase places near a delivery destination and lets a merchant pin and save its own
 * purchase location. NearbyPurchasePlaces loads places through a caller-supplied suspend function,
 * keyed on the destination and a retry counter, and shows progress, a retry button, an empty
 * message or one card per place. BusinessPurchaseLocationPanel keeps an unsaved pin and reference
 * locally, picks the pin in a full-width DeliveryMap dialog, and passes the result to the view
 * model to save.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalritec.app.data.Business
import com.jalritec.app.data.Point
import com.jalritec.app.data.PurchasePlace

import java.util.Locale

/**
 * With choose given, the panel acts as a picker: it starts open and has no toggle. Without it, the
 * panel starts collapsed and the user toggles it.
 */
@Composable
internal fun NearbyPurchasePlaces(
    destination: Point?,
    load: suspend (Point) -> List<PurchasePlace>,
    choose: ((PurchasePlace) -> Unit)? = null
) {
    var open by rememberSaveable { mutableStateOf(choose != null) }
    // Only the retry button increments attempt, and because attempt is part of the key, each
    // increment discards the old produceState and loads again.
    var attempt by remember { mutableIntStateOf(0) }
    // Blanking label and reference means that changing only those fields leaves point equal, so the
    // load is not restarted.
    val point = destination?.copy(label = "", reference = null)
    
    OutlinedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (choose == null) TextButton({ open = !open }) { NearbyPurchasePlacesToggleLabel(open) }
            if (open) {
                Text("Lugares de compra cerca de la entrega", style = MaterialTheme.typography.titleMedium)
                if (point == null) Text("Marca la dirección de entrega para ver sugerencias.") else {
                    // A new destination or a retry restarts the load from scratch
                    val result by key(point, attempt) {
                        // A null value means loading. runCatching turns a thrown error into a
                        // failure, which makes places null and shows retry.
                        produceState<Result<List<PurchasePlace>>?>(null) { value = runCatching { load(point) } }
                    }
                    val places = result?.getOrNull()
                    // The order matters: null result, then failure, then empty list, then rows.
                    if (result == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                    else if (places == null) TextButton({ attempt++ }) { NearbyPurchasePlacesRetryLabel() }
                    else if (places.isEmpty()) Text("Todavía no hay negocios con ubicación registrada cerca de esta entrega.")
                    else places.forEach { place ->
                        val distance = String.format(Locale.forLanguageTag("es-DO"), "%.1f", place.distanceMeters / 1000.0)
                        OutlinedCard(Modifier.fillMaxWidth()) { NearbyPurchasePlaceRow(place, choose, distance) }
                    }
                }
            }
        }
    }
}

@Composable
internal fun BusinessPurchaseLocationPanel(vm: MerchantViewModel, business: Business) {
    // A pin the merchant has not saved is discarded when the business or its saved location
    // changes.
    var point by remember(business.id, business.purchaseLocation) {
        mutableStateOf(business.purchaseLocation)
    }
    // The draft reference survives configuration changes and resets when the business or its saved
    // reference changes.
    var reference by rememberSaveable(
        business.id,
        business.purchaseLocation?.reference
    ) { mutableStateOf(business.purchaseLocation?.reference.orEmpty()) }
    var choosing by remember { mutableStateOf(false) }

    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Ubicación de compra",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Marca el local donde los repartidores pueden comprar. " +
                    "Aparecerá como sugerencia cerca de las entregas."
            )
            OutlinedButton(
                { choosing = true },
                enabled = !vm.busy
            ) { BusinessPinLabel(point) }
            Field(
                reference,
                { reference = it.take(200) },
                "Referencia del local (opcional)",
                vm.busy
            )
            Button(
                {
                    // requireNotNull cannot fail here, because the button is enabled only when
                    // point is non-null. A blank or whitespace reference is saved as null.
                    vm.savePurchaseLocation(
                        requireNotNull(point).copy(
                            reference = reference.trim().ifEmpty { null }
                        )
                    )
                },
                enabled = !vm.busy && point != null
            ) { BusinessSaveLabel() }
        }
    }
    // Dismissing the dialog or cancelling the map closes it and leaves point unchanged.
    if (choosing) {
        Dialog(
            { choosing = false },
            DialogProperties(usePlatformDefaultWidth = false)
        ) {
            DeliveryMap(
                point,
                { choosing = false },
                { lat, lon ->
                    point = Point(business.name, lat, lon)
                    choosing = false
                }
            )
        }
    }
}

@Composable
private fun NearbyPurchasePlacesToggleLabel(open: Boolean) { Text(if (open) "Ocultar lugares de compra" else "Ver lugares de compra cercanos") }

@Composable
private fun NearbyPurchasePlacesRetryLabel() { Text("No se pudieron cargar los lugares. Reintentar") }

/** One place: name, reference and distance, with a button to choose it when choose is given. */
@Composable
private fun NearbyPurchasePlaceRow(place: PurchasePlace, choose: ((PurchasePlace) -> Unit)?, distance: String) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(place.name, fontWeight = FontWeight.Bold)
        place.reference?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Text("A $distance km de la entrega", style = MaterialTheme.typography.bodySmall)
        if (choose != null) TextButton({ choose(place) }) { Text("Comprar aquí") }
    }
}

@Composable
private fun BusinessPinLabel(point: Point?) { Text(if (point == null) "Marcar en el mapa" else "Cambiar ubicación en el mapa") }

@Composable
private fun BusinessSaveLabel() { Text("Guardar ubicación de compra") }
