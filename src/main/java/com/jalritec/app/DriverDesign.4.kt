/*
 * Builds the driver dashboard's top section in Compose from nullable profile and totals data, so
 * each part has a placeholder until its data arrives. The caller owns the working state: the
 * switch and the ratings button only report taps through the setWorking and openRatings callbacks.
 * The two private colors style the summary cards.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalritec.app.data.DriverActivityTotals
import com.jalritec.app.data.DriverProfile
import com.jalritec.app.domain.money
import kotlin.text.substringBefore

/**
 * Text and icon color for the summary cards, which sit on DeliveryPaper as their background.
 */
private val DeliveryInk = Color(0xFF111D2B)
private val DeliveryPaper = Color(0xFFF6F8FC)

/**
 * The driver dashboard header: avatar, greeting and availability, the ratings
 * button, the working-status switch, and a row of cards with the day's
 * earnings, deliveries and the profile's rating.
 */
@Composable
internal fun DriverDashboardHeader(
    profile: DriverProfile?,
    totals: DriverActivityTotals?,
    working: Boolean?, busy: Boolean, unread: Int,
    setWorking: (Boolean) -> Unit,
    openRatings: () -> Unit,
) {
    // Greeting + status switch
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        // A null profile still gives the avatar a name, so it can draw before the profile loads.
        DriverAvatar(profile?.name ?: "Delivery", profile?.imageUrl, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            // Only the text before the first space is used, so "Ana María" greets as "¡Hola,
            // Ana!". A name with no space is used whole, and a null profile shows the brand line
            // instead.
            Text(
                profile?.name?.substringBefore(' ')?.let { "¡Hola, $it!" } ?: "JalriTec Delivery",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            // A null working value means the status is still unknown. Only a confirmed true gets
            // the green color.
            Text(
                when (working) {
                    true -> "●  En línea"
                    false -> "●  Fuera de línea"
                    null -> "Consultando disponibilidad…"
                },
                color = if (working == true) Color(0xFF68E281) else Color(0xFFCCD6E4),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The badge appears only when unread is above zero, and its label is capped at two
        // characters: 3 shows "3", and 12 shows "9+".
        IconButton(onClick = openRatings) { BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 9) "9+" else "$unread") } }) { Icon(Icons.Filled.StarBorder, "Mis calificaciones") } }
        // The switch follows `working` and never holds its own state, so a tap only sends the
        // requested value to setWorking. It stays disabled while busy is true or while the status
        // is still null, so no toggle can be sent before the current state is known.
        Switch(
            checked = working == true,
            onCheckedChange = setWorking,
            enabled = !busy && working != null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF139D39)),
        )
    }
    // Totals cards
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // Each Triple is a label, a nullable value and a mark. A null profile, totals or rating
        // leaves its value null.
        listOf(
            Triple("Ganancias hoy", totals?.let { money(it.earnings) }, "RD$"),
            Triple("Entregas hoy", totals?.trips?.toString(), "✓"),
            Triple("Calificación", profile?.rating?.average?.toString(), "★"),
        ).forEach { (label, value, mark) ->
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(16.dp), color = DeliveryPaper, contentColor = DeliveryInk) {
                Column(
                    Modifier.padding(horizontal = 4.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(mark, color = DeliveryOrange, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                    // A missing value shows a dash, so the three cards keep the same layout while
                    // data loads.
                    Text(value ?: "—", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
