package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Pago visto desde el modo admin, con su destino. */
data class AdminPayment(
    val id: String,
    val customer: String,
    val business: String?,
    val destination: String?,
    val reference: String?,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("created_at") val created: String?,
    @SerializedName("payment_method") val paymentMethod: String? = null,
)
