/*
 * Local product cache that stores fetched products and answers text, category-name and id lookups
 * when offline.
 */
package com.jalritec.app.data

interface CatalogDao {

    suspend fun store(products: List<Product>)

    suspend fun search(query: String, businessId: Long?): List<Product>

    suspend fun searchCategories(query: String, categories: List<String>): List<Product>

    suspend fun productsById(ids: List<Long>): List<Product>
}
