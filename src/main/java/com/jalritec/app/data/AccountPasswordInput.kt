/*
 * Password-change body; Gson writes current and confirmation under snake_case keys, and current
 * may be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

class AccountPasswordInput(
    @SerializedName("current_password") val current: String?,
    val password: String,
    @SerializedName("password_confirmation") val confirmation: String,
)
