/*
 * Holds a phone, password and device key, plus optional identity and expected-account fields,
 * mapped to snake_case JSON keys through Gson.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerLogin(
    val phone: String?,
    val password: String,
    @SerializedName("device_key") val deviceKey: String,
    val identity: String? = null,
    @SerializedName("expected_account_id") val expectedAccountId: Long? = null,
    @SerializedName("expected_phone") val expectedPhone: String? = null
)
