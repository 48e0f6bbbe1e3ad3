/*
 * Tests store scope: equal businessId, or, for non-null storeId, null businessId with equal
 * purchaseBusinessId.
 */
package com.jalritec.app.data

fun Product.matchesCatalogScope(storeId: Long?): Boolean =
    businessId == storeId || (storeId != null && businessId == null && purchaseBusinessId == storeId)
