package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// An update of the driver's own profile.
data class DriverProfileUpdate(
    val phone: String, val city: String, val vehicle: String, val bio: String,
    // Optional; null when not sent.
    @SerializedName("current_password") val currentPassword: String?,
)
