/*
 * Holds a customer's profile for JSON exchange through Gson, which maps snake_case keys to these
 * fields through SerializedName.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerProfile(
    val phone: String?,
    val name: String,
    val address: Point?,
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("terms_version") val terms: String,
    @SerializedName("referral_code") val referralCode: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("account_id") val accountId: Long? = null,
    @SerializedName("identity_based") val identityBased: Boolean = false
) {
    /**
     * Prefers the account id, so accountId 42 gives "account:42". Without an account id it falls
     * back to phone, and it is null when both are missing.
     */
    val storageKey: String?
        get() = accountId?.let { "account:$it" } ?: phone
}
