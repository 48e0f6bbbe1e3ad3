/*
 * Models one order line with a name, quantity and optional product, budget, image and business
 * ids.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * estimate reads unit_budget_cents, a per-unit amount in cents, and the purchase fields keep their
 * own JSON names.
 */
data class Line(
    @SerializedName("product_id") val product: Long?,
    val name: String,
    @SerializedName("unit_budget_cents") val estimate: Long?,
    val quantity: Int,
    @SerializedName("demo_image_index") val demoImage: Int? = null,
    @SerializedName("business_id") val businessId: Long? = null,
    val purchaseBusinessId: Long? = null,
    val purchaseBusinessName: String? = null,
)
