/*
 * Builds an in-memory demo catalog from bundled assets and answers name searches against it. The
 * JSON list is parsed only on the first search. It is turned into products with marked-up prices
 * and negative IDs, sorted by name, and reused by every later call. An empty query matches every
 * product. Thumbnails come separately from one atlas image, located through each product's source
 * image index.
 */
package com.jalritec.app.data

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Catálogo local de demostración.
 *
 * Lee `assets/products.json` y sirve búsqueda en memoria por subcadena.
 * Las miniaturas se toman del atlas `assets/products.png` mediante [loadAtlas].
 *
 * Cada [Product] lleva un ID sintético negativo (`-1 - índice de imagen`).
 */
class DemoCatalog(private val assets: AssetManager) {

    /** Catálogo completo, ordenado alfabéticamente por nombre. */
    private val items: List<Product> by lazy {
        // Price adds 5% rounded half up in integer cents. For example, reference 1999 gives
        // (999500 + 5000) / 10000 = 100, so the price is 2099. Image index 0 yields ID -1.
        assets.open("products.json").bufferedReader().use { reader ->
            Gson()
                .fromJson(reader, Array<Sample>::class.java)
                .map { sample ->
                    Product(
                        id = -1L - sample.image,
                        name = sample.name,
                        category = sample.category,
                        // Precio de referencia más un 5 %, redondeado al céntimo.
                        estimated = sample.reference + (sample.reference * 500 + 5000) / 10000,
                        null,
                        presentation = sample.presentation,
                        demoImage = sample.image,
                        sample.reference,
                    )
                }
                .sortedBy { it.name }
        }
    }

    /** Filtra por subcadena sobre el nombre, sin distinguir mayúsculas. */
    fun search(query: String): List<Product> =
        items.filter { it.name.contains(query, ignoreCase = true) }

    /** Carga el atlas de miniaturas como [ImageBitmap]. */
    fun loadAtlas(): ImageBitmap =
        assets.open("products.png").use { BitmapFactory.decodeStream(it).asImageBitmap() }

    /**
     * Shape of one JSON entry. The snake_case keys map to the reference price in cents and the
     * atlas image index.
     */
    private data class Sample(
        val name: String,
        val presentation: String,
        val category: String,
        @SerializedName("reference_cents") val reference: Long,
        @SerializedName("demo_image_index") val image: Int,
    )
}
