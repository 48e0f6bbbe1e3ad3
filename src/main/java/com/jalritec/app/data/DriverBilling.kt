package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Subscription and commission state of a driver. */
data class DriverBilling(
    @SerializedName("commission_bps") val commissionBasisPoints: Int,
    @SerializedName("commission_source") val commissionSource: String,
    val plan: DriverBillingPlan? = null
)
