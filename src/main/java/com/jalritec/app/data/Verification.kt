/*
 * Phone verification payload for Gson; name and terms_version may be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class Verification(
    val phone: String,
    val code: String,
    val name: String?,
    val role: String,
    @SerializedName("terms_version") val terms: String?
)
