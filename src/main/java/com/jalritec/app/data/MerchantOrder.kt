/*
 * Models one merchant order read from JSON, with Gson mapping its snake_case keys onto these
 * fields; each line item is a MerchantItem.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * earnings is read from merchant_cents, apart from the optional total_cents.
 */
data class MerchantOrder(
    @SerializedName("private_store") val privateStore: Boolean = false,
    val invoice: InvoicePreference? = null,
    val id: String,
    val status: String,
    val items: List<MerchantItem>,
    val destination: String?,
    @SerializedName("merchant_cents") val earnings: Long,
    @SerializedName("destination_point") val destinationPoint: Point? = null,
    @SerializedName("customer_phone") val customerPhone: String? = null,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("total_cents") val total: Long? = null,
    @SerializedName("courier_id") val courierId: Long? = null,
    @SerializedName("courier_name") val courierName: String? = null
)
