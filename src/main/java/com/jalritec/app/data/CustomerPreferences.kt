/*
 * Preferences holding an optional payment method and preferred driver, both defaulting to null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerPreferences(
    @SerializedName("payment_method") val payment: String? = null,
    val driver: PreferredDriver? = null,
)
