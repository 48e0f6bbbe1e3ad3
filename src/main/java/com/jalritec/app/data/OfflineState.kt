/*
 * Everything the customer side keeps on the phone between runs: profile, preferences, cart, the
 * queue of orders not yet sent, receipts, the optional budget and the cached catalog. Every field
 * has a default, so OfflineState() is the empty state.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class OfflineState(
    val profile: CustomerProfile? = null,
    val preferences: CustomerPreferences? = null,
    val cart: List<Line> = emptyList(),
    @SerializedName("saved_cart") val savedCart: List<Line>? = null,
    val queue: List<QueuedOrder> = emptyList(),
    val receipts: List<OrderReceipt> = emptyList(),
    @SerializedName("budget_cents") val budgetCents: Long? = null,
    val catalog: List<Product> = emptyList(),
    val phone: String? = null,
)
