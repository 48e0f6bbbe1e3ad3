/*
 * Holds an order receipt parsed with Gson. @SerializedName maps the snake_case JSON keys onto
 * shorter property names. Money amounts are Long cent counts read from the *_cents keys. Nullable
 * or defaulted properties cover keys that a response may leave out.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * The commission_cents key fills service, not a property named commission. status, items,
 * delivery, tip and total are the only constructor parameters without defaults.
 */
data class OrderReceipt(
    val status: String,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("delivery_mode") val deliveryMode: String? = null,
    @SerializedName("delivery_minimum_applied") val minimumApplied: Boolean = false,
    @SerializedName("billable_meters") val billableMeters: Int? = null,
    @SerializedName("delivery_rate_cents_per_km") val ratePerKm: Long? = null,
    val items: List<ReceiptItem>,
    @SerializedName("goods_cents") val goods: Long? = null,
    @SerializedName("commission_cents") val service: Long = 0,
    @SerializedName("service_rate_bps") val serviceRate: Int? = null,
    @SerializedName("service_mode") val serviceMode: String? = null,
    @SerializedName("delivery_cents") val delivery: Long,
    @SerializedName("tip_cents") val tip: Long,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("cash_collected_at") val cashCollectedAt: String? = null,
    @SerializedName("points_discount_cents") val pointsDiscount: Long = 0,
    @SerializedName("referral_discount_cents") val referralDiscount: Long = 0,
    val driver: AssignedDriver? = null,
    @SerializedName("business_id") val businessId: Long? = null,
    val destination: Point? = null,
    val invoice: InvoicePreference? = null,
)
