/*
 * Carries a Google sign-in token and nonce for Gson, plus optional mode, device key and expected
 * phone or account id.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class GoogleCredential(
    @SerializedName("google_token") val token: String,
    @SerializedName("google_nonce") val nonce: String,
    val mode: String? = null,
    @SerializedName("device_key") val deviceKey: String? = null,
    @SerializedName("expected_phone") val expectedPhone: String? = null,
    @SerializedName("expected_account_id") val expectedAccountId: Long? = null,
    @Transient val googleName: String? = null,
    @Transient val googlePhone: String? = null,
    @Transient val googlePhotoUrl: String? = null,
)
