/*
 * Pairs a charged unit price in cents with the expected unit price and a reason.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverPriceAdjustment(
    @SerializedName("unit_cents") val price: Long,
    @SerializedName("expected_unit_cents") val expectedPrice: Long,
    val reason: String
)
