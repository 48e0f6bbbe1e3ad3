/*
 * Describes a call tied to an order, with optional caller name and phone.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class IncomingOrderCall(
    val id: String,
    @SerializedName("order_id") val orderId: String,
    @SerializedName("caller_name") val callerName: String? = null,
    @SerializedName("caller_phone") val callerPhone: String? = null,
)
