/*
 * Holds one wallet debit amount in cents, mapped from the amount_cents key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverWalletDebit(
    @SerializedName("amount_cents") val amount: Long
)
