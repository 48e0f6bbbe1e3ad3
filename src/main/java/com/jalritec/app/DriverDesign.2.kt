/*
 * Draws a brand wordmark in Compose: an orange cart icon beside a text block whose first line
 * joins two italic, black-weight pieces and whose second line is smaller bold italic text.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One shared value tints both the icon and the second half of the name, so they match; the leading
 * FF alpha byte makes it fully opaque.
 */
private val DeliveryOrange = Color(0xFFFF6908)


@Composable
fun DriverWordmark() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription leaves the icon unlabeled for accessibility services, so the
        // text carries the meaning.
        Icon(
            imageVector = Icons.Outlined.ShoppingCart,
            contentDescription = null,
            tint = DeliveryOrange,
            modifier = Modifier.size(47.dp),
        )
        Column {
            // Splitting the name into two Text calls in a Row gives each half its own color while
            // both keep the same size and style.
            Row {
                Text("Tlen", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
                Text("Go", color = DeliveryOrange, fontSize = 40.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
            }
            Text("Delivery", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
        }
    }
}
