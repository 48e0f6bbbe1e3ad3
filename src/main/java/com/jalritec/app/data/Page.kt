/*
 * Holds one page of list results decoded with Gson, along with optional driver status fields sent
 * alongside the list.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class Page<T>(
    val data: List<T>,
    @SerializedName("next_page_url") val next: String?,
    val working: Boolean? = null,
    @SerializedName("search_radius_km") val searchRadius: Int? = null,
    @SerializedName("location_ready") val locationReady: Boolean = false,
    @SerializedName("shares_location") val sharesLocation: Boolean = false,
    @SerializedName("active_orders") val activeOrders: List<DriverOffer>? = null,
    @SerializedName("active_order_limit") val activeOrderLimit: Int? = null,
)
