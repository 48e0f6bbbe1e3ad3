/*
 * Order line item whose unit and total amounts are read as given, not computed here.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminOrderItem(
    val name: String,
    val quantity: Int,
    @SerializedName("unit_cents") val unit: Long,
    @SerializedName("total_cents") val total: Long
)
