/*
 * Request body for a delivery estimate, serialized with snake_case keys for the business and
 * product IDs.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DeliveryEstimateInput(
    @SerializedName("business_id") val businessId: Long?,
    val origin: Point?,
    val destination: Point?,
    @SerializedName("product_ids") val productIds: List<Long> = emptyList(),
)
