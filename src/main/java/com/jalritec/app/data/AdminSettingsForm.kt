/*
 * Flat form of the admin settings, with version placed beside the rule fields and bands split into
 * separate meters and fees lists.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * use_per_km appears only here, not in AdminRules.
 */
data class AdminSettingsForm(val version: Int, @SerializedName("commission_bps") val commission: Int, val meters: List<Int>, val fees: List<Int>, @SerializedName("service_mode") val serviceMode: String? = null, @SerializedName("minimum_delivery_cents") val minimumDelivery: Int? = null, @SerializedName("local_delivery_cents") val localDelivery: Int? = null, @SerializedName("delivery_per_km_cents") val deliveryPerKm: Int? = null, @SerializedName("use_per_km") val usePerKm: Boolean? = null)
