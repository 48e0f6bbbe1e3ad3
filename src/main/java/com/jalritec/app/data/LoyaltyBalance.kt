/*
 * Holds loyalty data decoded from JSON: the point total, the earning and redemption rules, the
 * next expiry, the amount spent and an optional rating summary.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Properties with a SerializedName annotation are read from snake_case keys; points and rating use
 * their own names as keys.
 */
data class LoyaltyBalance(
    val points: Long,
    @SerializedName("earn_points") val earnPoints: Int,
    @SerializedName("earn_cents") val earnCents: Long,
    @SerializedName("point_value_cents") val pointValue: Long,
    @SerializedName("redeem_enabled") val redeemEnabled: Boolean,
    @SerializedName("min_points") val minPoints: Long,
    @SerializedName("min_order_cents") val minOrder: Long,
    @SerializedName("next_expiry") val nextExpiry: String?,
    @SerializedName("spent_cents") val spent: Long,
    val rating: RatingSummary?
)
