/*
 * Draws one cell of a five-by-five image atlas into a square sized to the canvas's shorter side,
 * centred horizontally and top-aligned, over a fixed background colour. The drawing lambda is
 * remembered per atlas and index.
 */
package com.jalritec.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** One horizontally centred square cell of a five-by-five image atlas. */
@Composable
fun CatalogImage(atlas: ImageBitmap, index: Int, modifier: Modifier = Modifier) {
    // Indices outside 0 to 24 draw nothing, not even the background.
    if (index !in 0..<25) return
    val draw: DrawScope.() -> Unit = remember(atlas, index) {
        {
            val column = index % 5
            val row = index / 5
            // Each edge uses its own integer division, so for a 102-pixel-wide atlas column 1
            // spans 20 to 40 and column 4 spans 81 to 102.
            val left = atlas.width * column / 5
            val top = atlas.height * row / 5
            val right = atlas.width * (column + 1) / 5
            val bottom = atlas.height * (row + 1) / 5
            val side = minOf(size.width, size.height).roundToInt()
            val offset = ((size.width - side) / 2f).roundToInt()
            drawImage(
                image = atlas,
                srcOffset = IntOffset(left, top),
                srcSize = IntSize(right - left, bottom - top),
                dstOffset = IntOffset(offset, 0),
                dstSize = IntSize(side, side),
            )
        }
    }
    Canvas(modifier = modifier.background(Color(0xFFFBF8F0)), onDraw = draw)
}
