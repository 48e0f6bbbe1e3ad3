/*
 * Product fields sent as JSON: like MerchantProduct minus id and image, with stock nullable.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class MerchantProductForm(
    val name: String,
    val sku: String,
    val presentation: String?,
    @SerializedName("reference_cents") val price: Long,
    val stock: Int?,
    val active: Boolean
)
