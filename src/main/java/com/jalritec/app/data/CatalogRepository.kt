/*
 * Fetches one catalog page from the API and caches what it returns. When the request fails with an
 * IOException, it falls back to the local cache and then to the optional demo sample.
 */
package com.jalritec.app.data

import java.io.IOException

class CatalogRepository(private val api: Api, private val cache: CatalogDao, private val demo: DemoCatalog?) {

    /** One catalog page, by text or by category; without a network the first page comes from the cache. */
    suspend fun search(
        query: String,
        page: Int,
        businessId: Long?,
        category: CatalogCategory?,
        names: List<String>,
    ): CatalogResult {
        val response = try {
            if (businessId == null) {
                // The 40 is passed only for a blank query with no category; otherwise that
                // argument is null.
                api.catalog(query, page, category?.id, if (query.isBlank() && category == null) 40 else null)
            } else {
                api.storeProducts(businessId, query, page)
            }
        } catch (failure: IOException) {
            // Without a network paging stops; the first page comes from the cache or the sample.
            if (page > 1) throw failure
            val cached = if (category != null) {
                cache.searchCategories(query, names)
            } else {
                cache.search(query, businessId)
            }
            // Cached hits take precedence over the sample, and both offline paths report next =
            // false so paging stops.
            if (cached.isNotEmpty()) return CatalogResult(cached, next = false, cached = true)
            val sample = if (businessId == null) {
                demo?.search(query).orEmpty()
                    // From the sample, only the chosen category's products.
                    .filter { category == null || it.category in names }
            } else {
                emptyList()
            }
            return CatalogResult(sample, next = false, cached = true)
        }
        // Only products passing matchesCatalogScope are cached and returned; next is true whenever
        // the response has a non-null next.
        val products = response.data.filter { it.matchesCatalogScope(businessId) }
        cache.store(products)
        return CatalogResult(products, next = response.next != null, cached = false)
    }

    companion object {
        /** The demo atlas (assets/products.png) read off the main thread, or null when it cannot be read. */
        suspend fun loadAtlas(context: android.content.Context): androidx.compose.ui.graphics.ImageBitmap? =
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { DemoCatalog(context.assets).loadAtlas() }.getOrNull()
            }

        /** One cell of the five-by-five atlas as its own bitmap, cut at the edges CatalogImage draws; null outside 0 to 24. */
        fun extractTile(atlas: android.graphics.Bitmap, index: Int, bitmapWidth: Int, bitmapHeight: Int): android.graphics.Bitmap? {
            if (index !in 0..<25) return null
            val left = bitmapWidth * (index % 5) / 5
            val top = bitmapHeight * (index / 5) / 5
            val right = bitmapWidth * (index % 5 + 1) / 5
            val bottom = bitmapHeight * (index / 5 + 1) / 5
            return android.graphics.Bitmap.createBitmap(atlas, left, top, right - left, bottom - top)
        }
    }
}
