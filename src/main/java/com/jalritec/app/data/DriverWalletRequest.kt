/*
 * Carries a wallet amount in cents together with a reference string for Gson.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverWalletRequest(
    @SerializedName("amount_cents") val amount: Long,
    val reference: String
)
