/*
 * Holds a wallet snapshot, with the balance in cents plus lists of top-ups and debits, and
 * instructions that may be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverWalletState(
    @SerializedName("balance_cents") val balance: Long,
    val topups: List<DriverWalletTopup>,
    val debits: List<DriverWalletDebit>,
    val instructions: String?
)
