/*
 * One order event: a reason, an actor, and a timestamp read from created_at.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminOrderEvent(
    val reason: String,
    val actor: String,
    @SerializedName("created_at") val created: String
)
