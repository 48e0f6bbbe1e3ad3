/*
 * Summary totals decoded by Gson from snake_case JSON keys.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * pending is a Long amount in cents; the other fields are Int counts.
 */
data class AdminSummary(@SerializedName("orders_today") val ordersToday: Int, @SerializedName("pending_count") val pendingCount: Int, @SerializedName("pending_cents") val pending: Long, @SerializedName("new_users") val newUsers: Int, @SerializedName("active_memberships") val activeMemberships: Int)
