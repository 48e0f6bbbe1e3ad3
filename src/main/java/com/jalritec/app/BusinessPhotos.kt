/*
 * Lets an owner add or reframe a business profile or cover photo, and shows gallery photos with an
 * enlarged view. The picker loads an image with Coil into a bitmap and opens AdminPhotoCrop with a
 * fixed ratio, then passes the cropped bytes to the caller's save callback. Remembered state holds
 * the bitmap, a loading flag and an error message. The crop dialog shows only while a bitmap is
 * held, and closing it clears that bitmap. Saving and removing are left to the callers, whose busy
 * flag disables the buttons while that work runs.
 */
package com.jalritec.app

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.jalritec.app.data.BusinessGalleryPhoto
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * A null current changes the button label from "Cambiar" to "Agregar" and hides the reframe
 * button, since there is nothing to reopen.
 */
@Composable
fun BusinessPhotoPicker(
    current: String?,
    profile: Boolean,
    busy: Boolean,
    save: (ByteArray) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val label = if (profile) "foto de perfil" else "portada"
    // This field also decides whether the crop dialog is shown: non-null opens it, and both
    // dismiss and save set it back to null.
    var source by remember { mutableStateOf<Bitmap?>(null) }
    var loading by remember { mutableStateOf(false) }
    var issue by remember { mutableStateOf<String?>(null) }

    // Loads the image (picked Uri or current URL) as a software bitmap for cropping.
    fun open(image: Any) {
        // Clearing issue removes an earlier failure message when a new load starts. Setting
        // loading disables both buttons, so a second load cannot start while one is running.
        loading = true
        issue = null
        scope.launch {
            try {
                val loader = Coil.imageLoader(context)
                // size(1600) limits the decoded size, so a large photo is not decoded at full
                // resolution before cropping.
                val request = ImageRequest.Builder(context)
                    .data(image)
                    .size(1600)
                    .allowHardware(false)
                    .build()
                // A failed Coil request returns a non-success result, which fails the as? cast and
                // leaves null. That failure gets the same message as a thrown error.
                source = (loader.execute(request) as? SuccessResult)?.drawable?.toBitmap()
                if (source == null) {
                    issue = "No se pudo abrir la imagen."
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving composition, which cancels scope, is
                // not reported to the user as a broken image by the catch below.
                throw cancelled
            } catch (_: Exception) {
                issue = "No se pudo abrir la imagen."
            } finally {
                // Runs on success, failure and cancellation, so the progress bar and disabled
                // buttons never stay stuck.
                loading = false
            }
        }
    }

    // GetContent yields null when the user backs out of the chooser; in that case nothing is
    // loaded and the state is unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            open(uri)
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = {
                picker.launch("image/*")
            },
            enabled = !busy && !loading
        ) {
            Text(if (current == null) "Agregar $label" else "Cambiar $label")
        }
        // Reframing sends the existing URL through the same open path, so the user can crop again
        // without picking a new file.
        if (current != null) {
            TextButton(
                onClick = {
                    open(current)
                },
                enabled = !busy && !loading
            ) {
                Text(if (profile) "Recortar perfil" else "Ajustar portada")
            }
        }
    }
    if (loading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
    issue?.let { warning ->
        Text(warning, color = MaterialTheme.colorScheme.error)
    }
    source?.let { selected ->
        AdminPhotoCrop(
            bitmap = selected,
            cancel = {
                source = null
            },
            aspect = if (profile) 1f else 2.15f,
            title = if (profile) "Recortar foto de perfil" else "Encuadrar portada"
        ) { bytes ->
            source = null
            // source is cleared before save, so the dialog closes at once even if the caller's
            // upload takes a while.
            save(bytes)
        }
    }
}

/**
 * With remove null the gallery is view-only and no "Quitar" button appears; busy disables only
 * that button.
 */
@Composable
fun BusinessGallery(
    photos: List<BusinessGalleryPhoto>,
    busy: Boolean = false,
    remove: ((BusinessGalleryPhoto) -> Unit)? = null
) {
    // Holds the photo shown in the enlarged dialog; null means the dialog is closed.
    var selected by remember { mutableStateOf<BusinessGalleryPhoto?>(null) }
    if (photos.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each thumbnail's identity when the list changes, for example
            // after a removal. Ids must be unique, because LazyRow rejects duplicate keys.
            items(photos, key = { it.id }) { photo ->
                Box(
                    modifier = Modifier
                        .size(width = 148.dp, height = 112.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable {
                            selected = photo
                        }
                ) {
                    // Crop fills the 148×112 thumbnail by trimming the edges. The dialog uses Fit
                    // so the whole photo is visible.
                    AsyncImage(
                        model = photo.imageUrl,
                        contentDescription = "Foto del negocio",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
    selected?.let { photo ->
        AlertDialog(
            onDismissRequest = {
                selected = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        selected = null
                    }
                ) {
                    Text("Cerrar")
                }
            },
            dismissButton = {
                if (remove != null) {
                    // The dialog is closed before remove is called, so it does not keep showing a
                    // photo that is being deleted.
                    TextButton(
                        onClick = {
                            selected = null
                            remove(photo)
                        },
                        enabled = !busy
                    ) {
                        Text("Quitar")
                    }
                }
            },
            title = {
                Text("Foto ampliada")
            },
            text = {
                AsyncImage(
                    model = photo.imageUrl,
                    contentDescription = "Foto ampliada",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 180.dp, max = 340.dp),
                    contentScale = ContentScale.Fit
                )
            }
        )
    }
}
