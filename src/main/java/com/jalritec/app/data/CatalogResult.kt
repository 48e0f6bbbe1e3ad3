package com.jalritec.app.data

/** Produtos da página, se há próxima página, e se vieram do cache. */
data class CatalogResult(val products: List<Product>, val next: Boolean, val cached: Boolean)
