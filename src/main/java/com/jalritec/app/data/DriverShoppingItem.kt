package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// One item of the driver's shopping list (read only).
data class DriverShoppingItem(
    val id: Long,
    val name: String,
    val quantity: Int,
    val presentation: String?,
    @SerializedName("unit_cents") val unitPrice: Long,
    @SerializedName("demo_image_index") val demoImage: Int?,
    @SerializedName("image_url") val imageUrl: String?,
    // The original unit price, when the price was changed.
    @SerializedName("original_unit_cents") val originalPrice: Long? = null,
    @SerializedName("price_change_reason") val priceChangeReason: String? = null,
    val barcode: String? = null,
    @SerializedName("price_pending") val pricePending: Boolean = false,
    @SerializedName("removed_at") val removedAt: String? = null,
)
