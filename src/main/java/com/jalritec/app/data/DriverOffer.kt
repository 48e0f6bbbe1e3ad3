/*
 * Holds one delivery offer shown to a driver, parsed by Gson from JSON whose snake_case keys map
 * onto the properties below. Money amounts arrive as whole cents in Long, and distances arrive as
 * whole meters in Int.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only id and status are declared non-null. Every other property is nullable or defaulted, so a
 * key missing from the payload leaves it null or false.
 */
data class DriverOffer(
    val id: String,
    val status: String,
    @SerializedName("earnings_cents") val earnings: Long?,
    val units: Int?,
    @SerializedName("distance_meters") val distance: Int?,
    val pickup: String?,
    val dropoff: String?,
    @SerializedName("dropoff_point") val dropoffPoint: Point? = null,
    @SerializedName("pickup_point") val pickupPoint: Point? = null,
    @SerializedName("customer_phone") val customerPhone: String? = null,
    @SerializedName("customer_profile") val customerProfile: DeliveryCustomer? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("total_cents") val total: Long? = null,
    @SerializedName("purchase_cents") val purchase: Long? = null,
    @SerializedName("platform_due_cents") val platformDue: Long? = null,
    @SerializedName("platform_reimbursement_cents") val reimbursement: Long? = null,
    @SerializedName("platform_received") val platformReceived: Boolean = false,
    @SerializedName("preferred_for_you") val preferredForYou: Boolean = false,
    @SerializedName("nearby_meters") val nearbyMeters: Int? = null,
    @SerializedName("driver_fee_cents") val driverFee: Long? = null
)
