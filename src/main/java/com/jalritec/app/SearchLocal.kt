/*
 * Fills the product list from the on-device catalog, merged with the given local products. It
 * searches by business when no category is set, and by category names otherwise.
 */
package com.jalritec.app

import com.jalritec.app.data.CatalogCategory
import com.jalritec.app.data.Product

internal suspend fun searchLocal(
    category: CatalogCategory?,
    model: TlenViewModel,
    query: String,
    businessId: Long?,
    names: List<String>,
    local: List<Product>,
) {
    val cached =
        if (category == null) model.database.catalog().search(query, businessId)
        else model.database.catalog().searchCategories(query, names)
    // Results are dropped if the active query, business or category changed meanwhile.
    if (model.activeQuery == query && model.activeBusiness == businessId && model.activeCategory == category) {
        model.products = model.combineCatalog(cached, local)
    }
}
