/*
 * Renders one selectable payment choice as a full-width card holding a drawn icon, a title with
 * detail text, and a radio indicator. The caller owns the selection state: the card only shows
 * `selected` and reports taps through `onSelect`. `transfer` picks which of the two icons
 * PaymentIllustration draws.
 */
package com.jalritec.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PaymentOption(title: String, detail: String, transfer: Boolean, selected: Boolean, onSelect: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Selection switches fill, content color and border together, and the content color flows to
    // both Text children.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = if (selected) Color(0xFFFFF1E5) else colors.surface, contentColor = if (selected) Navy else colors.onSurface, border = BorderStroke(1.dp, if (selected) Mamey else colors.outlineVariant)) {
        Row(
            Modifier.selectable(selected = selected, role = Role.RadioButton, onClick = onSelect).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PaymentIllustration(transfer)
            // weight(1f) gives the text whatever width the fixed icon and the radio leave, so long
            // text wraps instead of pushing the radio out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(detail, style = MaterialTheme.typography.bodySmall)
            }
            // With a null onClick the radio only displays state, and taps go to the row's
            // selectable.
            RadioButton(selected, null, colors = RadioButtonDefaults.colors(selectedColor = Color(0xFFBB4300)))
        }
    }
}

@Composable
private fun PaymentIllustration(transfer: Boolean) {
    val backdrop = Color(if (transfer) 0xFFFFE0BD else 0xFFD9F3DF)
    // The clip comes before background, so the backdrop fills only the rounded shape.
    Canvas(Modifier.size(60.dp).clip(RoundedCornerShape(16.dp)).background(backdrop)) {
        // Shapes are laid out on a 60x60 grid and scaled to the canvas size
        val sx = size.width / 60f
        val sy = size.height / 60f
        // At 60dp on a density-2 screen, sx = sy = 120/60 = 2, so the apex at (30, 11) lands at
        // pixel (60, 22).
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            if (transfer) {
                val roof = Color(0xFFC74809)
                val pillar = Color(0xFFF98625)
                drawPath(Path().apply { moveTo(8f, 24f); lineTo(30f, 11f); lineTo(52f, 24f); close() }, roof)
                drawCircle(Color(0xFFFFE3BB), 2.7f, Offset(30f, 19f))
                // Three pillars 8 wide at x 14, 26 and 38 span 14 to 46, centered on 30 like the
                // apex.
                listOf(14f, 26f, 38f).forEach { x -> drawRoundRect(pillar, Offset(x, 26f), Size(8f, 15f), CornerRadius(2f, 2f)) }
                drawRoundRect(roof, Offset(9f, 43f), Size(42f, 6f), CornerRadius(2f, 2f))
            } else {
                val dark = Color(0xFF167248)
                val light = Color(0xFFBCEBC8)
                val back = Color(0xFF63BB86)
                // Draw order sets the layering. The inner panel is inset 4 units inside the front
                // rectangle (7+4=11, 41-8=33).
                drawRoundRect(back, Offset(15f, 14f), Size(38f, 23f), CornerRadius(4f, 4f))
                drawRoundRect(dark, Offset(7f, 23f), Size(41f, 24f), CornerRadius(4f, 4f))
                drawRoundRect(light, Offset(11f, 27f), Size(33f, 16f), CornerRadius(3f, 3f))
                // The circle sits at the panel's center (11+33/2=27.5, 27+16/2=35), and the two
                // dots sit 10.5 units to either side.
                drawCircle(dark, 5f, Offset(27.5f, 35f))
                drawCircle(dark, 1.4f, Offset(17f, 35f))
                drawCircle(dark, 1.4f, Offset(38f, 35f))
            }
        }
    }
}
