/*
 * Shows the driver's current delivery: the order matching selected is chosen, else the first one,
 * and an empty list yields only a placeholder text. With two or more orders, a scrolling chip row
 * labelled by the first five uppercased id characters lets the driver switch through select.
 * Total, purchase cost, earnings, customer name and reference appear only when present, and the
 * map and GPS link only with a dropoff point. Status "driver_arrived" switches the final button
 * from reporting arrival to delivery, worded differently for cash on delivery; that button and the
 * shopping button are disabled while busy, and every action is passed back through callbacks.
 */
package com.jalritec.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.domain.money

/**
 * Background of the single rounded Surface that holds every section of the route card, map
 * included, so the order details read as one sheet; the chip row sits above and outside that
 * Surface, so it does not take this color.
 */
private val DeliveryPaper = Color(0xFFF6F8FC)
/**
 * Content color of that Surface, inherited by every Text inside it that sets no color of its own;
 * the step dots set their own orange for reached steps and grey otherwise, so changing this value
 * leaves the step indicator unchanged.
 */
private val DeliveryInk = Color(0xFF111D2B)

// Step indicator: "Aceptado" is always reached, "En el destino" once the driver has arrived.
@Composable fun DriverRoutePage(orders: List<DriverOffer>, selected: String?, select: (String) -> Unit, contact: (String) -> Unit, finish: (DriverOffer) -> Unit, busy: Boolean, openShopping: (String) -> Unit) { val order = orders.firstOrNull { it.id == selected } ?: orders.firstOrNull() ?: return Text("Las entregas que aceptes aparecerán en el mapa."); if (orders.size > 1) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { orders.forEach { FilterChip(selected = it.id == order.id, onClick = { select(it.id) }, label = { Text("#${it.id.take(5).uppercase()}")}) } }; val arrived = order.status == "driver_arrived"; Surface(shape = RoundedCornerShape(19.dp), color = DeliveryPaper, contentColor = DeliveryInk) { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("#${order.id.take(8).uppercase()} · ${order.pickup ?: "Compra global"}", fontWeight = FontWeight.Black); val totalLabel = if (order.paymentMethod == "cash_on_delivery") "Cobrar al cliente" else "Total del pedido"; order.total?.let { Text("$totalLabel · ${money(it)}", fontWeight = FontWeight.Bold) }; order.purchase?.let { Text("Costo estimado de la compra · ${money(it)}") }; order.earnings?.let { Text("Tu ganancia · ${money(it)}") }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { listOf("Aceptado", "En el destino", "Entregado").forEachIndexed { index, label -> val active = index == 0 || (index == 1 && arrived); Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(if (active) "●" else "○", color = Color(if (active) 0xFFC74800 else 0xFF5E6F85), fontSize = 21.sp); Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center) } } } }; Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Entregar a", style = MaterialTheme.typography.labelMedium); order.customerProfile?.let { Text(it.name, fontWeight = FontWeight.Black) }; order.dropoff?.let { Text(it) }; order.dropoffPoint?.reference?.takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }; OrderContactButton { contact(order.id) }; OutlinedButton(onClick = { openShopping(order.id) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Está comprando") } }; order.dropoffPoint?.let { DriverRouteMap(order.pickupPoint, it, Modifier.fillMaxWidth().height(295.dp)) }; Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { order.dropoffPoint?.let { MapDirections(it, "Abrir navegación GPS") }; DriverOrangeButton(if (!arrived) "Llegué al punto de entrega" else if (order.paymentMethod == "cash_on_delivery") "Confirmar cobro y entrega" else "Marcar como entregado", enabled = !busy) { finish(order) } } } } }
