package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Cuerpo de alta/edición. El precio se envía en centavos. */
data class AdminProductForm(
    val name: String,
    val presentation: String?,
    val active: Boolean,
    @SerializedName("category_id") val categoryId: Int,
    @SerializedName("reference_cents") val reference: Long,
    val barcode: String? = null,
    // Origen de la compra (obligatorio).
    @SerializedName("purchase_origin") val purchaseOrigin: String,
    @SerializedName("purchase_business_id") val purchaseBusinessId: Long?,
)
