package com.jalritec.app.data

/** The last four characters of a driver's identification and their rating summary. */
data class DriverIdentification(
    val last4: String?,
    val rating: RatingSummary
)
