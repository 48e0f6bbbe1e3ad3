/*
 * Renders the content of one driver offer card as two blocks stacked in the caller's column. The
 * first is a tinted summary of distance, status, earnings and item count. The second is a padded
 * body with the customer, the purchase and delivery places, live straight-line distances, payment
 * labels and the step buttons. It reads everything from one DriverOffer plus the driver's last
 * known position. Button taps either write the order id into the shared MutableState holders owned
 * by the caller, or call TlenViewModel. Which sections appear depends on the order's status string
 * and on which nullable fields are present.
 */
package com.jalritec.app

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.domain.money
import java.text.NumberFormat
import java.util.Locale

/**
 * An extension on ColumnScope, so its two Columns stack vertically inside the caller's column
 * rather than in a new container.
 */
@Composable
internal fun ColumnScope.DriverOfferCardContent(
    palette: ColorScheme,
    order: DriverOffer,
    vm: TlenViewModel,
    mapOrderId: MutableState<String?>,
    page: MutableState<DriverPage>,
    contactOrderId: MutableState<String?>,
    driverLocation: MutableState<Pair<Double, Double>?>,
) {
    // The summary block uses the secondaryContainer colour and tighter 6.dp spacing to set it
    // apart from the body below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.secondaryContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // nearbyMeters is in metres, and String.format always shows one decimal, so 2350 becomes
        // 2.4 km in the es-DO decimal style.
        order.nearbyMeters?.let {
            Text(
                "A ${String.format(Locale.forLanguageTag("es-DO"), "%.1f", it / 1000.0)} km de ti · distancia en línea recta",
                fontWeight = FontWeight.Bold,
            )
        }
        // Any status other than the three known strings, including an unexpected one, is shown as
        // an available order.
        Text(
            when (order.status) {
                "accepted" -> "Pedido aceptado"
                "driver_arrived" -> "Llegaste al punto de entrega"
                "delivered" -> "Pedido entregado"
                else -> "Pedido disponible"
            },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        if (order.preferredForYou) {
            Text(
                "Tienes prioridad en este pedido",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        order.earnings?.let {
            Text(
                money(it),
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text("Ganancia de este pedido", style = MaterialTheme.typography.labelLarge)
        }
        order.purchase?.let {
            Text("Compra estimada en tienda · ${money(it)}", fontWeight = FontWeight.Bold)
        }
        // Only the present parts are joined with a middle dot; with no units and no distance the
        // string is empty and no Text is emitted.
        val details = listOfNotNull(
            order.units?.let { if (it == 1) "1 artículo" else "$it artículos" },
            order.distance?.let {
                // This formatter drops trailing zeros, unlike the String.format above, so 3000
                // metres shows as 3 rather than 3.0.
                val formatted = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-DO")).apply {
                    maximumFractionDigits = 1
                }.format(it / 1000.0)
                "$formatted km estimados de tienda a entrega"
            },
        ).joinToString(" · ")
        if (details.isNotEmpty()) Text(details)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        order.customerProfile?.let { customer ->
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = palette.secondaryContainer,
                contentColor = palette.onSecondaryContainer,
            ) {
                CustomerProfileCard(customer)
            }
        }
        order.pickupPoint?.let { place ->
            LocationLabel("Comprar en ${place.label}")
            place.reference?.takeIf { it.isNotBlank() }?.let { reference ->
                Text("Referencia de compra · $reference")
            }
            MapDirections(place, "Abrir lugar de compra en el mapa")
        }
        // Nearby shops are offered only after acceptance and while no pickup point is set; the
        // list is loaded through vm.nearbyPurchasePlaces.
        if (order.status == "accepted" && order.pickupPoint == null) {
            NearbyPurchasePlaces(order.dropoffPoint, vm::nearbyPurchasePlaces)
        }
        order.dropoff?.let { LocationLabel("Entregar en $it") }
        order.dropoffPoint?.let { place ->
            place.reference?.takeIf { it.isNotBlank() }?.let { reference ->
                Text("Referencia de entrega · $reference", fontWeight = FontWeight.Bold)
            }
            // Live distances are shown only while the order is in progress and a driver position
            // is known.
            if (order.status in listOf("accepted", "driver_arrived")) {
                // The pair is read as latitude then longitude, matching the start arguments of
                // Location.distanceBetween, which writes the result in metres into the single-slot
                // array.
                driverLocation.value?.let { location ->
                    val meters = FloatArray(1).also { result ->
                        Location.distanceBetween(
                            location.first,
                            location.second,
                            place.lat,
                            place.lon,
                            result,
                        )
                    }[0]
                    val km = meters / 1000.0
                    val formatted = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-DO")).apply {
                        maximumFractionDigits = 1
                    }.format(km)
                    // Without this floor, 80 metres would round up and read as 0.1 km, so very
                    // short distances get their own label.
                    val kmLabel = if (km < 0.1) "Menos de 0.1 km" else "$formatted km"
                    Text(
                        "Desde tu ubicación hasta la entrega · $kmLabel en línea recta",
                        fontWeight = FontWeight.Bold,
                    )
                    val routePickup = order.pickupPoint
                    val routeMeters = order.distance
                    // The route line needs both a chosen pickup point and order.distance, and only
                    // appears before arrival. Once the driver has arrived the detour through the
                    // store no longer applies.
                    if (order.status == "accepted" && routePickup != null && routeMeters != null) {
                        // Driver to store, plus the estimated store-to-dropoff distance (both in meters).
                        val toPickup = FloatArray(1).also { result ->
                            Location.distanceBetween(
                                location.first,
                                location.second,
                                routePickup.lat,
                                routePickup.lon,
                                result,
                            )
                        }[0]
                        // order.distance is in metres, so for example 1200 m to the store plus
                        // 3400 m onward gives 4600 / 1000 = 4.6 km.
                        val totalKm = (toPickup + routeMeters) / 1000.0
                        Text(
                            "Recorrido sugerido · ${
                                NumberFormat.getNumberInstance(Locale.forLanguageTag("es-DO")).apply {
                                    maximumFractionDigits = 1
                                }.format(totalKm)
                            } km aprox. pasando por la tienda",
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The hint appears only when neither a route estimate nor a driver position
                // exists, so a known order.distance suppresses it even without location.
                if (order.distance == null && driverLocation.value == null) {
                    Text(
                        "Usa tu ubicación para ver la distancia hasta la entrega.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            MapDirections(place)
        }
        order.customerPhone?.let { CustomerContact(it) }
        // For cash orders the total label changes from an instruction to collect into a
        // confirmation once the order is delivered; other payment methods always show the plain
        // customer total.
        val cashOnDelivery = order.paymentMethod == "cash_on_delivery"
        order.total?.let {
            val label = if (cashOnDelivery && order.status == "delivered") "Cobrado al cliente"
            else if (cashOnDelivery) "Cobrar en efectivo"
            else "Total del cliente"
            Text("$label · ${money(it)}", fontWeight = FontWeight.Bold)
        }
        // The amount owed to the platform is shown only for cash on delivery, and only when
        // platformDue is present.
        if (cashOnDelivery) {
            order.platformDue?.let {
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = palette.tertiaryContainer,
                    contentColor = palette.onTertiaryContainer,
                ) {
                    PlatformDueCard(order, it)
                }
            }
        }
        // Shows at most the first eight characters of the id in upper case; shorter ids are shown
        // whole.
        Text(
            "Pedido #${order.id.take(8).uppercase()}",
            style = MaterialTheme.typography.bodySmall,
        )

        // Navigation, contact, shopping list and step actions exist only while the order is
        // accepted or the driver has arrived.
        if (order.status in listOf("accepted", "driver_arrived")) {
            // Sets the order id before switching the page, so the map page that the caller shows
            // can read which order to display.
            OutlinedButton(
                onClick = {
                    mapOrderId.value = order.id
                    page.value = DriverPage.Map
                },
                modifier = Modifier.fillMaxWidth(),
            ) { OpenMapLabel() }

            // This only records the order id; the caller decides how to open the contact view for
            // it.
            OrderContactButton(onClick = { contactOrderId.value = order.id })

            // The shopping-list button and the step button are disabled while vm.busy is set, so
            // no second request starts before the first finishes.
            OutlinedButton(
                onClick = { vm.openDriverShoppingList(order.id) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
            ) { ShoppingListLabel() }

            // The same flag picks which step finishDriverStep performs and which label the button
            // shows, so the text and the action stay in agreement.
            val arrived = order.status == "driver_arrived"
            Button(
                onClick = { vm.finishDriverStep(order, arrived) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
            ) { StepActionLabel(arrived, cashOnDelivery) }
        }
        if (order.status == "delivered") {
            // Keying by order id ties any remembered state inside ReviewOrderButton to this order,
            // so it is not carried over when the card shows a different delivered order.
            key(order.id) {
                ReviewOrderButton(
                    load = { vm.reviewOrder(order) },
                    save = { vm.rateOrder(order, it) },
                )
            }
        }
    }
}
