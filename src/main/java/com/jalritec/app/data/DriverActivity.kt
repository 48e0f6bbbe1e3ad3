/*
 * Driver activity summary for a date range: per-day rows, totals, and optionally per-trip
 * earnings, billing, and a flag saying more trips remain.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverActivity(
    val from: String,
    val to: String,
    val days: List<DriverDailyActivity>,
    val totals: DriverActivityTotals,
    @SerializedName("trip_details") val tripDetails: List<DriverTripEarnings>? = null,
    val billing: DriverBilling? = null,
    @SerializedName("has_more_trips") val hasMoreTrips: Boolean = false,
)
