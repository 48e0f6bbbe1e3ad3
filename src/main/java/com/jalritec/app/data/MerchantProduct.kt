/*
 * Describes a merchant product received as JSON, with price read from the reference_cents key and
 * imageUrl optional.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class MerchantProduct(
    val id: Long,
    val name: String,
    val sku: String,
    val presentation: String?,
    @SerializedName("reference_cents") val price: Long,
    val stock: Int,
    val active: Boolean,
    @SerializedName("image_url") val imageUrl: String? = null
)
