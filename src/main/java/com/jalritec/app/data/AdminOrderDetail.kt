/*
 * Bundles one order with its route points, items, event log and notes, plus four cent amounts read
 * from the *_cents keys.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Origin and destination are nullable, so an order without points still maps.
 */
data class AdminOrderDetail(
    val order: AdminDetailedOrder,
    val origin: Point?,
    val destination: Point?,
    val items: List<AdminOrderItem>,
    val events: List<AdminOrderEvent>,
    val notes: List<AdminOrderNote>,
    // Importes en centavos: productos, comisión, envío y propina.
    @SerializedName("goods_cents") val goods: Long,
    @SerializedName("commission_cents") val commission: Long,
    @SerializedName("delivery_cents") val delivery: Long,
    @SerializedName("tip_cents") val tip: Long
)
