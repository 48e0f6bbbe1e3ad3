/*
 * Gson maps plan and status, and reads a nullable expiry from expires_on.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminMembership(
    val plan: String,
    val status: String,
    @SerializedName("expires_on") val expires: String?
)
