/*
 * Pairs a status string with a cash_received flag that defaults to false.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class MerchantStatus(
    val status: String,
    @SerializedName("cash_received") val cashReceived: Boolean = false
)
