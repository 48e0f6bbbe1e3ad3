package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Ein Artikel des Einkaufszettels beim Fahrer (nur lesend).
data class DriverShoppingItem(
    val id: Long,
    val name: String,
    val quantity: Int,
    val presentation: String?,
    @SerializedName("unit_cents") val unitPrice: Long,
    @SerializedName("demo_image_index") val demoImage: Int?,
    @SerializedName("image_url") val imageUrl: String?,
    // Ursprünglicher Stückpreis, falls der Preis geändert wurde.
    @SerializedName("original_unit_cents") val originalPrice: Long? = null,
    @SerializedName("price_change_reason") val priceChangeReason: String? = null,
    val barcode: String? = null,
    @SerializedName("price_pending") val pricePending: Boolean = false,
    @SerializedName("removed_at") val removedAt: String? = null,
)
