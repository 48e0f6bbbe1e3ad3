/*
 * Describes a customer on a delivery by name, rating summary and optional image URL.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DeliveryCustomer(
    val name: String,
    val rating: RatingSummary,
    @SerializedName("image_url") val imageUrl: String? = null
)
