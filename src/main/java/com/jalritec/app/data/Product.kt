/*
 * Describes one product; Gson's SerializedName links each renamed property to its snake_case JSON
 * key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class Product(
    val id: Long,
    val name: String,
    val category: String,
    @SerializedName("estimated_cents") val estimated: Long,
    @SerializedName("updated_at") val updated: String?,
    val presentation: String?,
    @SerializedName("demo_image_index") val demoImage: Int?,
    @SerializedName("reference_cents") val reference: Long? = null,
    @SerializedName("business_id") val businessId: Long? = null,
    val stock: Int? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("purchase_business_id") val purchaseBusinessId: Long? = null,
    @SerializedName("purchase_business_name") val purchaseBusinessName: String? = null,
    val barcode: String? = null,
    val sku: String? = null
)
