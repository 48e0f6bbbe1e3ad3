/*
 * Sends payment_method and driver_id; callers must pass both arguments, though either may be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerPreferencesUpdate(
    @SerializedName("payment_method") val payment: String?,
    @SerializedName("driver_id") val driverId: Long?,
)
