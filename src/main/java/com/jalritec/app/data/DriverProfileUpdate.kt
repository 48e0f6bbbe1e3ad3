package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Aktualisierung des eigenen Fahrer-Profils.
data class DriverProfileUpdate(
    val phone: String, val city: String, val vehicle: String, val bio: String,
    // Optional; null, wenn nicht mitgeschickt.
    @SerializedName("current_password") val currentPassword: String?,
)
