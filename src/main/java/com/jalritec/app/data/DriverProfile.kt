/*
 * Holds a driver's profile parsed by Gson, with snake_case keys mapped to camelCase properties.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Rating, breakdown and delivered count are declared non-null, while city, vehicle, bio and image
 * may be null.
 */
data class DriverProfile(
    val name: String,
    val phone: String,
    val city: String?,
    val vehicle: String?,
    val bio: String?,
    @SerializedName("image_url") val imageUrl: String?,
    val rating: RatingSummary,
    @SerializedName("rating_breakdown") val ratingBreakdown: List<Int>,
    @SerializedName("delivered_orders") val deliveredOrders: Int,
    val emoji: String? = null
)
