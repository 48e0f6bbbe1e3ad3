/*
 * Loads one page of backend search results for a query, optional category and business, then
 * stores the merged list, page number, next cursor and cache flag on the view model. Failures set
 * a user message, and cancellation propagates.
 */
package com.jalritec.app

import com.jalritec.app.data.CatalogCategory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// Backend search: replaces the list on the first page and appends later pages.
internal suspend fun CoroutineScope.searchCatalog(
    category: CatalogCategory?,
    model: TlenViewModel,
    query: String,
    requested: Int,
    businessId: Long?,
) {
    try {
        val names = category?.let { model.categoryNames(it) } ?: emptyList()
        val result = model.catalog.search(query, requested, businessId, category, names)
        // Cancels any local search still running, since it also writes model.products.
        model.localSearch?.cancel()
        // Page 1 starts from an empty list. A later page, say 3, keeps the products already loaded
        // and appends its results after them.
        val base = if (requested == 1) emptyList() else model.products
        model.products = model.combineCatalog(base + result.products, emptyList())
        model.page = requested
        model.nextPage = result.next
        model.cachedCatalog = result.cached
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        model.message = "No se pudo actualizar el catálogo. Intenta de nuevo."
    } finally {
        if (isActive) model.searchingCatalog = false
    }
}
