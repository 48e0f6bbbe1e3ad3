package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** The last four characters of a driver's identification and their rating summary. */
data class DriverIdentification(
    val last4: String?,
    val rating: RatingSummary,
    @SerializedName("completed_at") val completedAt: String? = null
)
