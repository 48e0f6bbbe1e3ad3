/*
 * Request body for staff/register, where Gson writes snake_case keys for the terms version,
 * business name and Google fields, and by default it omits nullable fields left null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class StaffRegister(
    val phone: String,
    val password: String?,
    val mode: String,
    val name: String,
    @SerializedName("terms_version") val terms: String = "",
    @SerializedName("business_name") val businessName: String? = null,
    val municipality: String? = null,
    val category: String? = null,
    // For registration with Google.
    @SerializedName("google_token") val googleToken: String? = null,
    @SerializedName("google_nonce") val googleNonce: String? = null,
)
