/*
 * Holds a driver's shopping list that Gson reads from or writes to JSON, with money amounts kept
 * in cents as Long.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only items and purchase have no defaults; the rest default to null, or to false for canAdjust.
 */
data class DriverShoppingList(
    val items: List<DriverShoppingItem>,
    @SerializedName("purchase_cents") val purchase: Long,
    @SerializedName("order_id") val orderId: String? = null,
    @SerializedName("driver_id") val driverId: Long? = null,
    @SerializedName("total_cents") val total: Long? = null,
    @SerializedName("budget_cents") val budget: Long? = null,
    @SerializedName("budget_remaining_cents") val budgetRemaining: Long? = null,
    @SerializedName("can_adjust") val canAdjust: Boolean = false
)
