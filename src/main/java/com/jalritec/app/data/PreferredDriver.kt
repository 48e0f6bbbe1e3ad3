/*
 * Describes a driver a client may favor, with Gson mapping the JSON keys image_url and
 * fixed_delivery_cents onto imageUrl and fixedDelivery.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PreferredDriver(
    val id: Long,
    val name: String,
    val city: String? = null,
    val rating: RatingSummary? = null,
    val working: Boolean = false,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("fixed_delivery_cents") val fixedDelivery: Long? = null,
)
