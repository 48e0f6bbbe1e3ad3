/*
 * Models one receipt line whose cent amounts Gson reads from snake_case JSON keys.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Amounts are whole cents as Long; the nullable fields default to null when omitted.
 */
data class ReceiptItem(
    val name: String,
    val quantity: Int,
    @SerializedName("total_cents") val total: Long,
    @SerializedName("original_total_cents") val originalTotal: Long? = null,
    @SerializedName("goods_total_cents") val goodsTotal: Long? = null,
    @SerializedName("original_goods_total_cents") val originalGoodsTotal: Long? = null,
    @SerializedName("price_change_reason") val priceChangeReason: String? = null,
)
