/*
 * Describes a delivery price estimate: the fee, a custom commission, the service and delivery
 * modes, and how distance was billed.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Units follow the JSON keys: fee and per-km rate in cents, commission in basis points, and
 * billable distance in meters. minimumApplied mirrors delivery_minimum_applied.
 */
data class DeliveryEstimate(
    @SerializedName("delivery_cents") val fee: Long?,
    @SerializedName("custom_commission_bps") val customCommission: Int?,
    @SerializedName("service_mode") val serviceMode: String? = null,
    @SerializedName("delivery_mode") val deliveryMode: String? = null,
    @SerializedName("delivery_minimum_applied") val minimumApplied: Boolean = false,
    @SerializedName("billable_meters") val billableMeters: Int? = null,
    @SerializedName("delivery_rate_cents_per_km") val ratePerKm: Long? = null,
    val destination: String? = null,
    @SerializedName("applied_rule") val appliedRule: String? = null,
    @SerializedName("platform_pricing") val platformPricing: Boolean? = null,
    @SerializedName("distance_km") val distanceKm: Double? = null,
    @SerializedName("pricing_distance_km") val pricingDistanceKm: Double? = null,
)
