/*
 * Carries a call's id, status and mine flag; ringingAcknowledged defaults to false.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class OrderVoiceCall(
    val id: String,
    val mine: Boolean,
    val status: String,
    @SerializedName("ringing_acknowledged") val ringingAcknowledged: Boolean = false,
)
