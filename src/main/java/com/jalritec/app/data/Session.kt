/*
 * Holds the login response returned by the staff and Google sign-in endpoints, decoded by Gson
 * with snake_case JSON keys mapped through SerializedName.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Only token and roles have no default value, and googleLinked is a nullable Boolean, unlike the
 * other two Boolean flags, which default to false.
 */
data class Session(
    val token: String,
    val roles: List<String>,
    @SerializedName("expires_at") val expiresAt: Long? = null,
    @SerializedName("password_configured") val passwordConfigured: Boolean = false,
    val preferences: CustomerPreferences? = null,
    @SerializedName("customer_image_url") val customerImageUrl: String? = null,
    @SerializedName("address_reference") val addressReference: String? = null,
    @SerializedName("google_sign_in") val googleSignIn: Boolean = false,
    val profile: CustomerLoginProfile? = null,
    @SerializedName("google_linked") val googleLinked: Boolean? = null,
    @SerializedName("invited_business") val invitedBusiness: PrivateBusinessLink? = null,
)
