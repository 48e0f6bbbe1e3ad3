/*
 * Holds a driver's plan name, status and optional billing details; Gson maps price from
 * price_cents, so it counts cents.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class DriverBillingPlan(
    val name: String,
    val status: String,
    @SerializedName("price_cents") val price: Long? = null,
    val cycle: String? = null,
    @SerializedName("next_due_on") val nextDue: String? = null,
    @SerializedName("paid_through") val paidThrough: String? = null
)
