package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Producto del catálogo (modo admin). */
data class AdminProduct(
    val id: Long,
    val name: String,
    val presentation: String?,
    val category: String?,
    val active: Boolean,
    @SerializedName("category_id") val categoryId: Int,
    @SerializedName("reference_cents") val reference: Long,
    @SerializedName("image_url") val image: String?,
    @SerializedName("demo_image_index") val demoImage: Int? = null,
    val barcode: String? = null,
    // Id del comercio físico donde se compra (opcional).
    @SerializedName("purchase_business_id") val purchaseBusinessId: Long? = null,
    // Estado del producto en el catálogo.
    @SerializedName("catalog_status") val catalogStatus: String? = null,
)
