/*
 * Lets a user choose an aspect-locked region of a bitmap with zoom and position sliders, previews
 * that region live, and on confirm encodes it as PNG bytes for the caller. photoCrop turns the
 * slider state into a pixel rectangle, and the dialog recomputes it on every recomposition, so the
 * preview and the export share one rectangle. Once export starts, the saving flag disables every
 * control and blocks dismissal, and this code never clears it.
 */
package com.jalritec.app

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * x and y are fractions from 0 to 1 of the slack left beside the crop. For example, a 1000×500
 * source with aspect 1, zoom 2 and x = y = 0.5 gives a frame of min(1000, 500) / 2 = 250, so a
 * 250×250 crop at left 375 and top 125.
 */
fun photoCrop(
    width: Int,
    height: Int,
    aspect: Float,
    zoom: Float,
    x: Float,
    y: Float
): PhotoCrop {
    // Largest frame of the given aspect that fits the source, shrunk by the zoom factor
    val frameWidth = min(width.toFloat(), height * aspect) / zoom
    // coerceIn keeps the crop within the source when rounding or a zoom below 1 would overshoot,
    // and keeps it at least one pixel wide, so left and top stay non-negative for x and y in
    // range.
    val cropWidth = frameWidth.roundToInt().coerceIn(1, width)
    val cropHeight = (frameWidth / aspect).roundToInt().coerceIn(1, height)
    return PhotoCrop(
        left = ((width - cropWidth) * x).roundToInt(),
        top = ((height - cropHeight) * y).roundToInt(),
        width = cropWidth,
        height = cropHeight
    )
}

@Composable
fun AdminPhotoCrop(
    bitmap: Bitmap,
    cancel: () -> Unit,
    aspect: Float = 1f,
    title: String = "Recortar foto",
    apply: (ByteArray) -> Unit
) {
    var zoom by remember { mutableFloatStateOf(1f) }
    // 0.5 centres the crop on each axis, the same values the Centrar button restores.
    var horizontal by remember { mutableFloatStateOf(0.5f) }
    var vertical by remember { mutableFloatStateOf(0.5f) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This value is deliberately not remembered, so every slider change flows into both the
    // preview and the rectangle captured by the confirm click.
    val crop = photoCrop(bitmap.width, bitmap.height, aspect, zoom, horizontal, vertical)
    val preview = remember(bitmap) { bitmap.asImageBitmap() }
    // The delegated saving state is read when the lambda runs, not when it is built, so an outside
    // dismissal is ignored once export has begun.
    val cancelOperation = remember(cancel) {
        {
            if (!saving) {
                cancel()
            }
        }
    }
    AlertDialog(
        onDismissRequest = cancelOperation,
        title = { Text(title) },
        text = {
            Column {
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(156.dp)
                        .background(Color.White)
                ) {
                    // Fit the crop into the canvas and center it
                    val previewWidth = min(size.width, size.height * aspect).roundToInt()
                    // For example, a 300×156 px canvas with aspect 1 gives a 156×156 preview
                    // placed at left 72 and top 0.
                    val previewHeight = (previewWidth / aspect).roundToInt()
                    val left = ((size.width - previewWidth) / 2f).roundToInt()
                    val top = ((size.height - previewHeight) / 2f).roundToInt()
                    // Only the crop rectangle of the source is drawn, stretched into the centred
                    // destination box.
                    drawImage(
                        image = preview,
                        srcOffset = IntOffset(crop.left, crop.top),
                        srcSize = IntSize(crop.width, crop.height),
                        dstOffset = IntOffset(left, top),
                        dstSize = IntSize(previewWidth, previewHeight)
                    )
                }
                Text("Acercamiento")
                // At the top of the 1 to 4 range, the crop side is a quarter of the largest frame
                // that fits.
                Slider(
                    value = zoom,
                    onValueChange = { zoom = it },
                    enabled = !saving,
                    valueRange = 1f..4f
                )
                Text("Posición horizontal")
                Slider(
                    value = horizontal,
                    onValueChange = { horizontal = it },
                    enabled = !saving
                )
                Text("Posición vertical")
                Slider(
                    value = vertical,
                    onValueChange = { vertical = it },
                    enabled = !saving
                )
                TextButton(
                    onClick = {
                        horizontal = 0.5f
                        vertical = 0.5f
                    },
                    enabled = !saving
                ) { Text("Centrar") }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // The sliders are disabled by now, so the captured crop matches what the
                        // preview last showed.
                        val bytes = withContext(Dispatchers.Default) {
                            val cropped = Bitmap.createBitmap(
                                bitmap,
                                crop.left,
                                crop.top,
                                crop.width,
                                crop.height
                            )
                            // Limit the longer side to 960 pixels
                            val scale = min(1f, 960f / maxOf(crop.width, crop.height))
                            // For example, a 2000×1500 crop scales by 0.48 to 960×720, while crops
                            // already within 960 keep scale 1.
                            val scaled = Bitmap.createScaledBitmap(
                                cropped,
                                (crop.width * scale).roundToInt().coerceAtLeast(1),
                                (crop.height * scale).roundToInt().coerceAtLeast(1),
                                true
                            )
                            // PNG is lossless, so the quality argument has no effect on the
                            // output.
                            ByteArrayOutputStream().use { stream ->
                                scaled.compress(Bitmap.CompressFormat.PNG, 100, stream)
                                stream.toByteArray()
                            }
                        }
                        // apply runs back on the composition's coroutine context. If the dialog
                        // leaves composition first, the scope is cancelled and apply is never
                        // called.
                        apply(bytes)
                    }
                }
            ) { Text("Aplicar") }
        },
        dismissButton = {
            TextButton(
                enabled = !saving,
                onClick = cancel
            ) { Text("Cancelar") }
        }
    )
}
