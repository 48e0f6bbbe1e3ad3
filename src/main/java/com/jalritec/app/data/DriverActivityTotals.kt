/*
 * Aggregate driver figures for an activity range, with money in cents. The platform pending and
 * received amounts default to zero in the constructor.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverActivityTotals(
    val trips: Int,
    @SerializedName("earnings_cents") val earnings: Long,
    @SerializedName("daily_average_cents") val dailyAverage: Long,
    @SerializedName("projected_30_days_cents") val projectedEarnings: Long,
    @SerializedName("projected_30_days_trips") val projectedTrips: Int,
    @SerializedName("platform_pending_cents") val platformPending: Long = 0,
    @SerializedName("platform_received_cents") val platformReceived: Long = 0,
)
