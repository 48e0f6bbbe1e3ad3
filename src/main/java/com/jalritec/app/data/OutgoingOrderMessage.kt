/*
 * Pairs body text with a clientId that Gson maps to the client_id key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class OutgoingOrderMessage(
    @SerializedName("client_id") val clientId: String,
    val body: String,
)
