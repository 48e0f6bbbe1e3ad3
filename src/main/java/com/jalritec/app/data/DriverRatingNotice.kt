package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Eine Bewertung zu einem Auftrag; `order_id` identifiziert ihn, `read_at` ist null,
// solange sie ungelesen ist.
data class DriverRatingNotice(
    val id: Long, val stars: Int,
    @SerializedName("order_id") val orderId: String,
    @SerializedName("read_at") val readAt: String? = null,
)
