/*
 * Wraps the nullable order_id string, so an absent order reads as null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class BusinessReviewOrder(
    @SerializedName("order_id") val orderId: String?
)
