/*
 * Pricing rules decoded by Gson, which maps snake_case JSON keys onto shorter property names.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * The four trailing fields are nullable and may be left unset.
 */
data class AdminRules(@SerializedName("commission_bps") val commission: Int, val bands: List<List<Int>>, @SerializedName("service_mode") val serviceMode: String? = null, @SerializedName("minimum_delivery_cents") val minimumDelivery: Int? = null, @SerializedName("local_delivery_cents") val localDelivery: Int? = null, @SerializedName("delivery_per_km_cents") val deliveryPerKm: Int? = null)
