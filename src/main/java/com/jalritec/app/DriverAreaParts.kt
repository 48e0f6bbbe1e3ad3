/*
 * Small pieces of the driver screens that their callers name: the round avatar with initials, the
 * offer badge, the customer card of an offer, the cash owed to the platform, and the labels of the
 * offer card's buttons.
 */
package com.jalritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DeliveryCustomer
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.domain.money

/** Round avatar: the photo at imageUrl, or the initials of name while there is none. */
@Composable
fun DriverAvatar(name: String, imageUrl: String?, modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(DeliveryOrange), contentAlignment = Alignment.Center) {
        val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
        Text(initials.ifEmpty { "?" }, color = Color.White, fontWeight = FontWeight.Black)
        if (!imageUrl.isNullOrBlank()) ProductPhoto(name, imageUrl, null, null, Modifier.matchParentSize())
    }
}

/** The badge of an offer: preferred, a cash order, or a plain delivery. */
@Composable
fun OfferBadge(order: DriverOffer) {
    Text(
        when {
            order.preferredForYou -> "Prioridad para ti"
            order.paymentMethod == "cash_on_delivery" -> "Efectivo"
            else -> "Entrega"
        },
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** The customer of an offer: avatar, name and rating. */
@Composable
fun CustomerProfileCard(customer: DeliveryCustomer) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        DriverAvatar(customer.name, customer.imageUrl, Modifier.size(40.dp))
        Column {
            Text(customer.name, fontWeight = FontWeight.Bold)
            GoldRating(customer.rating)
        }
    }
}

/** What the driver owes JalriTec from a cash order, and whether it has been received. */
@Composable
fun PlatformDueCard(order: DriverOffer, amount: Long) {
    Column(Modifier.padding(10.dp)) {
        Text("A entregar a JalriTec · ${money(amount)}", fontWeight = FontWeight.Bold)
        Text(if (order.platformReceived) "Recibido por JalriTec" else "Pendiente de entregar", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun OpenMapLabel() { Text("Ver en el mapa") }

@Composable
fun ShoppingListLabel() { Text("Lista de compra") }

@Composable
fun StepActionLabel(arrived: Boolean, cashOnDelivery: Boolean) {
    Text(if (!arrived) "Llegué al punto de entrega" else if (cashOnDelivery) "Confirmar cobro y entrega" else "Marcar como entregado")
}
