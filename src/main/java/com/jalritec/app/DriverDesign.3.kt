/*
 * Draws a rounded, clickable button with a centred label on a horizontal colour gradient. The
 * outer Surface handles clicks, the enabled state and the corner clipping, while the inner Box
 * paints the gradient and pads the text.
 */
package com.jalritec.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// DriverOrangeButton composable: a surface with a gradient box and a bold,
// centred label, whose gradient changes with the enabled state.
@Composable
fun DriverOrangeButton(label: String, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, onClick: () -> Unit) {
    // The Surface is transparent so the Box's gradient is the only fill. The 44 dp minimum height
    // is added to whatever modifier the caller passes, so a custom modifier replaces fillMaxWidth
    // but keeps the height floor.
    Surface(onClick = onClick, modifier = modifier.heightIn(min = 44.dp), enabled = enabled, shape = RoundedCornerShape(15.dp), color = Color.Transparent, contentColor = Color.White) {
        // When disabled, both gradient stops are the same colour, so the gradient becomes a flat
        // fill. The background is applied before the padding, so the padded area around the label
        // is painted too.
        Box(Modifier.background(Brush.horizontalGradient(if(enabled) listOf(Color(0xFFFF8B05),Color(0xFFFF4905))else listOf(Color(0xFF516071),Color(0xFF516071)))).padding(horizontal = 9.dp, vertical = 10.dp), contentAlignment = Alignment.Center) { Text(label, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
    }
}
