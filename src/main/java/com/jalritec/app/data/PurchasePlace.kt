/*
 * A business location where an order can be bought, with its distance from the searched point.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PurchasePlace(
    val id: Long,
    val name: String,
    val lat: Double,
    val lon: Double,
    val reference: String? = null,
    @SerializedName("distance_meters") val distanceMeters: Int,
)
