package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// A rating of an order; `order_id` names the order, and `read_at` is null while the rating
// is unread.
data class DriverRatingNotice(
    val id: Long, val stars: Int,
    @SerializedName("order_id") val orderId: String,
    @SerializedName("read_at") val readAt: String? = null,
)
