/*
 * Holds one trip's earnings record, with Gson mapping the JSON keys that end in cents onto shorter
 * Kotlin property names.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Date and time stay plain strings, and the platform fields default to zero or false.
 */
data class DriverTripEarnings(
    val id: String,
    val date: String,
    val time: String,
    @SerializedName("delivery_cents") val delivery: Long,
    @SerializedName("tip_cents") val tip: Long,
    @SerializedName("earnings_cents") val earnings: Long,
    @SerializedName("platform_due_cents") val platformDue: Long = 0L,
    @SerializedName("driver_fee_cents") val driverFee: Long = 0L,
    @SerializedName("platform_received") val platformReceived: Boolean = false
)
