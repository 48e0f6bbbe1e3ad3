/*
 * Invitation code, URL and expiry; Gson maps the expiry from expires_at.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PrivateInvitation(
    val code: String,
    val url: String,
    @SerializedName("expires_at") val expiresAt: String
)
