/*
 * Records whether cash was received, plus an optional expected total in cents.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CashCollection(
    @SerializedName("cash_received") val received: Boolean,
    @SerializedName("expected_total_cents") val expectedTotal: Long? = null
)
