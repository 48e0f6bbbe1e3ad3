/*
 * Profile with a name, optional address and the terms_version value; phone, id and identityBased
 * are optional.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerLoginProfile(
    val name: String,
    val address: Point?,
    @SerializedName("terms_version") val terms: String,
    val phone: String? = null,
    val id: Long? = null,
    @SerializedName("identity_based") val identityBased: Boolean = false
)
