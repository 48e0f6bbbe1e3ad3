/*
 * Dashboard summary for one business that maps snake_case JSON keys onto shorter property names;
 * the sales totals come from keys ending in _cents.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Rating and subscription default to null when the object is built in Kotlin without them.
 */
data class MerchantDashboard(
    val business: Business,
    @SerializedName("orders_today") val today: Int,
    @SerializedName("pending_orders") val pending: Int,
    @SerializedName("sales_today_cents") val daily: Long,
    @SerializedName("sales_month_cents") val monthly: Long,
    @SerializedName("sales_week_cents") val weekly: Long,
    @SerializedName("products_count") val products: Int,
    val rating: RatingSummary? = null,
    val subscription: MerchantSubscription? = null
)
