/*
 * Renders one shopping item as an enlarged card: its bold name, a square product photo with
 * rounded corners, and a right-aligned button that closes the card. The caller holds the zoom
 * state in zoomedId and decides when this card is shown; this composable only ever sets it back to
 * null. Reading atlas.value here means a new atlas bitmap recomposes the photo.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalritec.app.data.DriverShoppingItem

@Composable
internal fun DriverShoppingItemColumn(
    item: DriverShoppingItem,
    zoomedId: MutableState<Long?>,
    atlas: State<ImageBitmap?>
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            item.name,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The URL, the atlas bitmap and the demo image all go to ProductPhoto, which picks the one
        // to draw. aspectRatio(1f) after fillMaxWidth makes the height equal to the full width.
        ProductPhoto(
            name = item.name,
            url = item.imageUrl,
            atlas = atlas.value,
            index = item.demoImage,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
        )

        // Assigning null rather than toggling closes the card no matter which item id was zoomed.
        TextButton(
            onClick = { zoomedId.value = null },
            modifier = Modifier.align(Alignment.End)
        ) { Text("Cerrar") }
    }
}
