/*
 * One day's trip count and earnings, with earnings in cents.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverDailyActivity(
    val date: String,
    val trips: Int,
    @SerializedName("earnings_cents") val earnings: Long
)
