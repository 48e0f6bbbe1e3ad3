/*
 * Pairs a required account id with a device key, both read from snake_case JSON.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerResume(
    @SerializedName("account_id") val accountId: Long,
    @SerializedName("device_key") val deviceKey: String
)
