/*
 * Renders one delivery offer as a tappable card for a driver, built only from the fields of the
 * given DriverOffer. Each optional field (units, distance, purchase, earnings, driver fee) adds
 * its line or badge only when it is non-null, so a sparse offer yields a shorter card. The two
 * callbacks go straight to the buttons. The card never changes state itself, so the caller must
 * flip busy and canAccept to lock or unlock the actions.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.domain.money
import java.util.Locale

/**
 * Card background. It is private, so it is used only by this card.
 */
private val DeliveryPaper = Color(0xFFF6F8FC)
/**
 * Card content colour, public so other screens can reuse it. It is also the text colour of the
 * dismiss button.
 */
val DeliveryInk = Color(0xFF111D2B)

/**
 * Stateless card; busy disables both buttons, while canAccept blocks only acceptance.
 */
@Composable
fun DriverOfferCard(
    order: DriverOffer,
    busy: Boolean,
    canAccept: Boolean,
    accept: () -> Unit,
    dismiss: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(19.dp),
        color = DeliveryPaper,
        contentColor = DeliveryInk
    ) {
        Column(
            modifier = Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Shows at most the first 8 characters of the id, upper-cased; a shorter id is
                // shown whole.
                Text("#${order.id.take(8).uppercase()}", fontWeight = FontWeight.Black)
                Surface(shape = CircleShape, color = Color(0xFFEDE4FF), contentColor = Color(0xFF512B98)) {
                    OfferBadge(order)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(shape = CircleShape, color = Color(0xFFFFE5C8), contentColor = Color(0xFFC04800)) {
                    Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.padding(10.dp).size(20.dp))
                }
                // The weight makes this column take the free width, which pushes the distance text
                // to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Pedido disponible", fontWeight = FontWeight.Black)
                    // Singular only for exactly 1; zero or any other count uses the plural form.
                    order.units?.let { Text(if (it == 1) "1 artículo" else "$it artículos", style = MaterialTheme.typography.bodySmall) }
                }
                // Meters become kilometres with one decimal in the es-DO locale; for example 2340
                // gives 2.34, printed as 2.3 km.
                order.nearbyMeters?.let { nearby ->
                    Text(String.format(Locale.forLanguageTag("es-DO"), "%.1f km", nearby / 1000.0), style = MaterialTheme.typography.labelLarge)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ganancia estimada", style = MaterialTheme.typography.labelMedium)
                    // The purchase amount appears only when present and is formatted by money.
                    order.purchase?.let { Text("Compra: ${money(it)}", style = MaterialTheme.typography.bodySmall) }
                }
                Column(horizontalAlignment = Alignment.End) {
                    order.earnings?.let {
                        Surface(shape = CircleShape, color = Color(0xFFCEF2C8), contentColor = Color(0xFF154A20)) {
                            // A positive amount shows what the driver receives; zero or a negative
                            // value shows the no-surcharge text instead.
                            Text(if (it > 0L) "Recibes ${money(it)}" else "Sin recargo", modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp), fontWeight = FontWeight.Black)
                        }
                    }
                    // The no-fee note appears only when driverFee is exactly 0; null or any other
                    // value hides it.
                    order.driverFee?.takeIf { it == 0L }?.let { Text("Sin comisión de envío", color = Color(0xFF1F632D), style = MaterialTheme.typography.labelSmall) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Dismiss stays available whenever no action is running, regardless of canAccept.
                FilledTonalButton(
                    onClick = dismiss,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = Color(0xFFE5EAF1), contentColor = DeliveryInk)
                ) { Text("Ignorar") }
                // Accept needs both conditions: not busy and canAccept true.
                DriverOrangeButton(label = "Aceptar", onClick = accept, enabled = !busy && canAccept, modifier = Modifier.weight(1f))
            }
        }
    }
}
