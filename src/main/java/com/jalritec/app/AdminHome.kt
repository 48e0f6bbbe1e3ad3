/*
 * Renders the admin home dashboard: a title, four KPI tiles built from the view model's overview,
 * a pending-payments card built from its summary, and a grid of shortcut tiles. Every tile and
 * card reports taps through the single `open` callback with an AdminSection, so navigation is left
 * to the caller. The overview and summary blocks appear only when those view-model values are
 * non-null, while the title and shortcut grid always render. AdminKpi is the private card used by
 * all four KPI tiles.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalritec.app.domain.money

/**
 * The elements are emitted without a wrapping layout of their own, so how they stack depends on
 * the layout the caller places this composable in.
 */
@Composable
fun AdminHome(vm: AdminViewModel, open: (AdminSection) -> Unit) {
    // These four tints are shared by the KPI icons, the pending-payments icon and the shortcut
    // icons, so changing one recolours every place that uses it.
    val orange = Color(0xFFCB5000)
    val blue = Color(0xFF1467CA)
    val green = Color(0xFF177145)
    val violet = Color(0xFF663BC4)
    Text("Panel general", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
    // While overview is null, its month line and both KPI rows are skipped entirely, with no
    // placeholder shown.
    vm.overview?.let { overview ->
        Text(overview.month, style = MaterialTheme.typography.bodySmall)
        // Each tile gets weight(1f), so the two tiles in a row split the width equally after the
        // 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminKpi(
                label = "Negocios activos",
                value = overview.businesses.toString(),
                icon = Icons.Outlined.Place,
                background = Color(0xFFFFE8D1),
                ink = orange,
                modifier = Modifier.weight(1f),
                open = { open(AdminSection.Businesses) },
            )
            AdminKpi(
                label = "Clientes registrados",
                value = overview.customers.toString(),
                icon = Icons.Outlined.Person,
                background = Color(0xFFE4F0FF),
                ink = blue,
                modifier = Modifier.weight(1f),
                open = { open(AdminSection.Users) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AdminKpi(
                label = "Pedidos del mes",
                value = overview.orders.toString(),
                icon = Icons.Outlined.ShoppingCart,
                background = Color(0xFFDFF4E6),
                ink = green,
                modifier = Modifier.weight(1f),
                open = { open(AdminSection.Orders) },
            )
            // Sales is the only KPI passed through money; the three counts are shown with plain
            // toString.
            AdminKpi(
                label = "Ventas confirmadas",
                value = money(overview.sales),
                icon = Icons.Outlined.Star,
                background = Color(0xFFECE4FE),
                ink = violet,
                modifier = Modifier.weight(1f),
                open = { open(AdminSection.Payments) },
            )
        }
    }
    // The pending-payments card is hidden while summary is null, and tapping it opens the same
    // Payments section as the sales tile.
    vm.summary?.let { summary ->
        ElevatedCard(onClick = { open(AdminSection.Payments) }, modifier = Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Outlined.Info, null, tint = orange)
                Column {
                    Text("Pagos pendientes", fontWeight = FontWeight.Bold)
                    // The count and the amount come from the same summary, so a summary with
                    // pendingCount 3 reads as "3 pedidos" followed by money(pending).
                    Text("${summary.pendingCount} pedidos · ${money(summary.pending)}")
                }
            }
        }
    }
    // Each entry pairs a Triple of destination, label and icon with a tint, and the map turns it
    // into an AdminShortcut. List order sets grid order, read left to right and then row by row.
    // Several sections share the same icon or colour.
    val shortcuts = listOf(
        Triple(AdminSection.Businesses, "Negocios", Icons.Outlined.Place) to orange,
        Triple(AdminSection.Users, "Clientes", Icons.Outlined.Person) to blue,
        Triple(AdminSection.Orders, "Pedidos", Icons.Outlined.ShoppingCart) to green,
        Triple(AdminSection.Products, "Catálogo", Icons.Outlined.List) to violet,
        Triple(AdminSection.Payments, "Pagos", Icons.Outlined.CheckCircle) to orange,
        Triple(AdminSection.Memberships, "Membresías", Icons.Outlined.Star) to orange,
        Triple(AdminSection.Drivers, "Paqueteros", Icons.Outlined.Place) to orange,
        Triple(AdminSection.Commissions, "Finanzas", Icons.Outlined.Info) to blue,
        Triple(AdminSection.Settings, "Configuración", Icons.Outlined.Settings) to green,
    ).map { (item, color) ->
        AdminShortcut(
            destination = item.first,
            label = item.second,
            icon = item.third,
            color = color,
        )
    }
    // chunked(3) turns the nine shortcuts into three rows of three. If the list length is not a
    // multiple of three, the last row holds fewer tiles, and because each tile has weight(1f) they
    // stretch to fill the row. For example, ten shortcuts would leave a single full-width tile in
    // the last row.
    shortcuts.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { item ->
                ElevatedCard(
                    onClick = { open(item.destination) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(15.dp),
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .height(76.dp)
                            .padding(horizontal = 3.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(
                            imageVector = item.icon,
                            contentDescription = null,
                            modifier = Modifier.size(25.dp),
                            tint = item.color,
                        )
                        Text(
                            item.label,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * This tile uses the caller's background together with a fixed dark content colour, so the value
 * and label text stay dark while only the icon takes the ink tint. The caller supplies the
 * modifier, which carries the weight that sizes the tile inside its row.
 */
@Composable
private fun AdminKpi(
    label: String,
    value: String,
    icon: ImageVector,
    background: Color,
    ink: Color,
    modifier: Modifier,
    open: () -> Unit,
) {
    Card(
        onClick = open,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = background,
            contentColor = Color(0xFF172437),
        ),
    ) {
        Row(
            Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(icon, null, Modifier.size(23.dp), tint = ink)
            Column {
                // The value is drawn above its label, in black weight and a larger style, so the
                // number stands out more than the caption.
                Text(value, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
                Text(label, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
