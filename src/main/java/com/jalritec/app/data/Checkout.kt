package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class Checkout(
    val items: List<Line>,
    val origin: Point?,
    val destination: Point,
    @SerializedName("budget_cents") val budget: Long,
    @SerializedName("tip_cents") val tip: Long,
    @SerializedName("business_id") val businessId: Long? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("use_points") val usePoints: Boolean = false,
    @SerializedName("use_referral_credit") val useReferralCredit: Boolean = false,
    @SerializedName("require_full_credit") val requireFullCredit: Boolean = false,
    @SerializedName("preferred_driver_id") val preferredDriverId: Long? = null,
    val invoice: InvoicePreference? = null,
    @SerializedName("fixed_delivery_cents") val fixedDelivery: Long? = null
)
