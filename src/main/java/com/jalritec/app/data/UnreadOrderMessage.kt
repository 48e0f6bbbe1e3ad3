/*
 * Holds an unread message's id and its order id, which Gson reads from the order_id field.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class UnreadOrderMessage(
    val id: Long,
    @SerializedName("order_id") val orderId: String
)
