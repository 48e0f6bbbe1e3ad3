/*
 * Driver's pending balance, read from the pending_cents field in cents.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverBalance(
    @SerializedName("pending_cents") val pending: Long,
)
