/*
 * Records one rating a customer received, with its order id, side and star count.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerReceivedRating(
    @SerializedName("order_id") val orderId: String,
    val side: String,
    val stars: Int
)
