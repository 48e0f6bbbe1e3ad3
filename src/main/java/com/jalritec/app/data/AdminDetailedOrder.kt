/*
 * Admin order row with its total in cents. driver, business and reference are nullable, and
 * paymentMethod and confirmedAt default to null when the row is built directly.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminDetailedOrder(
    val id: String,
    val status: String,
    val customer: String,
    val phone: String,
    val driver: String?,
    val business: String?,
    val reference: String?,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("confirmed_at") val confirmedAt: String? = null,
)
