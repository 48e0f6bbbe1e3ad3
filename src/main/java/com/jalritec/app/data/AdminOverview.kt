package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Panel de control global: negocios, clientes y ventas del mes (modo admin). */
data class AdminOverview(
    val businesses: Int,
    val customers: Int,
    @SerializedName("order_count") val orders: Int,
    @SerializedName("paid_cents") val sales: Long,
    @SerializedName("month_name") val month: String,
)
