/*
 * Password body; Gson sends confirmation under the password_confirmation key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class StaffPassword(
    val password: String,
    @SerializedName("password_confirmation") val confirmation: String,
)
