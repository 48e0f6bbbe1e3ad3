package com.jalritec.app.data

/** The page's products, whether a next page exists, and whether they came from the cache. */
data class CatalogResult(val products: List<Product>, val next: Boolean, val cached: Boolean)
