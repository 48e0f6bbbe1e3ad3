/*
 * Commission amounts in whole cents for each period, plus pending cents and a count of confirmed
 * orders, read from snake_case keys.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminCommissions(
    @SerializedName("today_cents") val today: Long,
    @SerializedName("week_cents") val week: Long,
    @SerializedName("month_cents") val month: Long,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("pending_cents") val pending: Long,
    @SerializedName("confirmed_orders") val orders: Int,
)
