/*
 * Renders a scrollable product editing form in Compose that reads and writes caller-owned state
 * holders for the text fields, the category, the purchase store, the photo and the active flag.
 * The class is constructed with every holder and then invoked as a composable, so the caller keeps
 * ownership and sees each edit right away. The image area picks one preview source in a fixed
 * order: freshly cropped bytes, then a newly picked photo, then the product's stored image, then a
 * tile from the demo atlas. The crop button turns whichever source is showing into a Bitmap off
 * the main thread and publishes it through cropSource, or sets photoError when that fails.
 */
package com.jalritec.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import com.jalritec.app.data.AdminProduct
import com.jalritec.app.data.AdminPurchaseStore
import com.jalritec.app.data.CatalogRepository
import com.jalritec.app.data.CategoryOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most parameters are MutableState so that edits flow back to the caller, but busy is a plain
 * Boolean. It therefore reflects the value at construction time, and every enabled flag below
 * depends on it.
 */
internal class AdminProductEditor(
    private val name: MutableState<String>,
    private val busy: Boolean,
    private val presentation: MutableState<String>,
    private val barcode: MutableState<String>,
    private val price: MutableState<String>,
    private val item: AdminProduct?,
    private val context: Context,
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val expanded: MutableState<Boolean>,
    private val categories: List<CategoryOption>,
    private val category: MutableState<Int>,
    private val showPurchaseStores: MutableState<Boolean>,
    private val purchaseStores: List<AdminPurchaseStore>,
    private val purchaseStoreId: MutableState<Long?>,
    private val cropped: MutableState<ByteArray?>,
    private val photo: MutableState<Uri?>,
    private val loadingCrop: MutableState<Boolean>,
    private val photoError: MutableState<String?>,
    private val cropSource: MutableState<Bitmap?>,
    private val active: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // The maximum height together with verticalScroll keeps the form within 480dp, and
        // anything taller scrolls.
        Column(
            modifier = Modifier
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // take caps the stored text, so pasting 150 characters keeps only the first 120.
            // Presentation and barcode are capped the same way at 100 and 32.
            Field(name.value, { name.value = it.take(120) }, "Nombre del producto", busy)
            Field(presentation.value, { presentation.value = it.take(100) }, "Presentación", busy)
            Field(barcode.value, { barcode.value = it.take(32) }, "Código de barras", busy)
            Field(price.value, { price.value = it }, "Precio base (RD$)", busy)

            Box {
                OutlinedButton(
                    onClick = { expanded.value = true },
                    enabled = !busy
                ) {
                    Text("Categoría")
                }
                DropdownMenu(
                    expanded = expanded.value,
                    onDismissRequest = { expanded.value = false }
                ) {
                    // The selection is stored as the option's position in categories, not as any
                    // field of CategoryOption. Changing the order of that list changes which
                    // category a stored index means.
                    categories.forEachIndexed { index, option ->
                        DropdownMenuItem(
                            text = { Text(option.name) },
                            onClick = {
                                category.value = index
                                expanded.value = false
                            }
                        )
                    }
                }
            }

            Text("Dónde se compra", style = MaterialTheme.typography.labelLarge)
            Box {
                OutlinedButton(
                    onClick = { showPurchaseStores.value = true },
                    enabled = !busy
                ) {
                    Text("Tienda")
                }
                DropdownMenu(
                    expanded = showPurchaseStores.value,
                    onDismissRequest = { showPurchaseStores.value = false }
                ) {
                    // This entry clears the store choice, so a null purchaseStoreId means no store
                    // was given.
                    DropdownMenuItem(
                        text = { Text("Sin tienda indicada") },
                        onClick = {
                            purchaseStoreId.value = null
                            showPurchaseStores.value = false
                        }
                    )
                    purchaseStores.forEach { store ->
                        DropdownMenuItem(
                            text = { Text(store.name) },
                            onClick = {
                                purchaseStoreId.value = store.id
                                showPurchaseStores.value = false
                            }
                        )
                    }
                }
            }

            // The decode is keyed on the byte array and runs again only when cropped changes.
            // decodeByteArray returns null for bytes it cannot decode, and the preview then falls
            // through to the photo.
            val croppedPreview = remember(cropped.value) {
                cropped.value?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
            }
            // The cropped result wins over the picked photo, which wins over the stored image
            val preview = croppedPreview
                ?: photo.value
                ?: item?.image
            // Only indexes 0 through 24 are accepted. For example, a demoImage of 3 is kept, while
            // 25 or -1 becomes null and no tile is drawn.
            val demo = item?.demoImage?.takeIf { it in 0 until 25 }

            if (preview != null) {
                AsyncImage(
                    model = preview,
                    contentDescription = "Vista previa del producto",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                )
            } else if (demo != null) {
                // produceState starts at null, keyed on the asset manager, so the tile appears
                // only after the atlas has finished loading.
                val atlas = produceState<ImageBitmap?>(null, context.assets) {
                    value = CatalogRepository.loadAtlas(context)
                }.value
                if (atlas != null) {
                    CatalogImage(
                        atlas,
                        demo,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp)
                    )
                }
            }

            // The picked Uri arrives in the launcher's own result callback and is not handled
            // here. The button stays disabled while a crop source is being prepared.
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                enabled = !busy && !loadingCrop.value
            ) {
                Text("Seleccionar foto")
            }

            // The crop button is shown only when a preview or a valid demo tile exists, so at
            // least one branch of the when below can produce a source.
            if (preview != null || demo != null) {
                OutlinedButton(
                    onClick = {
                        loadingCrop.value = true
                        photoError.value = null

                        scope.launch {
                            // The branches follow the same priority as the preview. croppedPreview
                            // and preview are the values captured when the button was clicked.
                            val source = when {
                                croppedPreview != null -> croppedPreview

                                preview != null -> {
                                    // Coil runs on the IO dispatcher with hardware bitmaps
                                    // disabled, so the result is a software bitmap whose pixels
                                    // can be read. Coil scales the photo toward 1400 by 900 and
                                    // keeps its aspect ratio, and toBitmap keeps the drawable's own
                                    // size. A failed load gives a null drawable and therefore a
                                    // null source.
                                    withContext(Dispatchers.IO) {
                                        context.imageLoader.execute(
                                            ImageRequest.Builder(context)
                                                .data(preview)
                                                .allowHardware(false)
                                                .size(1400, 900)
                                                .build()
                                        ).drawable?.toBitmap()
                                    }
                                }

                                demo != null -> {
                                    // Tile extraction is CPU work, so it runs on the Default
                                    // dispatcher. A null atlas gives a null source.
                                    val atlas = CatalogRepository.loadAtlas(context)
                                    atlas?.asAndroidBitmap()?.let { bitmap ->
                                        withContext(Dispatchers.Default) {
                                            CatalogRepository.extractTile(
                                                atlas = bitmap,
                                                index = demo,
                                                bitmapWidth = bitmap.width,
                                                bitmapHeight = bitmap.height
                                            )
                                        }
                                    }
                                }

                                else -> null
                            }

                            // The loading flag is cleared whatever the outcome, which enables the
                            // buttons again even on failure.
                            loadingCrop.value = false

                            if (source != null) {
                                // A successful source is published through cropSource so that
                                // whichever code observes it can start cropping.
                                cropSource.value = source
                            } else {
                                photoError.value = "No se pudo preparar la imagen para recortar"
                            }
                        }
                    },
                    enabled = !busy && !loadingCrop.value
                ) {
                    Text("Recortar")
                }
            }

            // The error stays visible until the next crop attempt clears it.
            photoError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }

            // The checkbox writes straight to active and is locked while busy.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = active.value,
                    onCheckedChange = { active.value = it },
                    enabled = !busy
                )
                Text("Mostrar en el catálogo cuando tenga foto")
            }
        }
    }
}
