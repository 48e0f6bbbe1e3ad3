/*
 * Holds a referral code, invite counts and cent balances that Gson reads from snake_case JSON
 * keys.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only inviteUrl may be null.
 */
data class ReferralBalance(
    val code: String,
    val invited: Int,
    val qualified: Int,
    @SerializedName("earned_cents") val earned: Long,
    @SerializedName("available_cents") val available: Long,
    @SerializedName("minimum_cents") val minimum: Long,
    @SerializedName("reward_cents") val reward: Long,
    @SerializedName("invite_url") val inviteUrl: String?,
)
