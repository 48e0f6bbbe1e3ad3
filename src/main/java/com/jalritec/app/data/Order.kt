package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Server: Order JSON (id, status, total_cents, payment_method?, driver_name?, business_id?)
data class Order(
    val id: String,
    val status: String,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("driver_name") val driverName: String? = null,
    @SerializedName("business_id") val businessId: Long? = null,
)
