/*
 * Records one wallet top-up, with its amount in cents and status and reference as plain strings.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverWalletTopup(
    @SerializedName("amount_cents") val amount: Long,
    val status: String,
    val reference: String
)
