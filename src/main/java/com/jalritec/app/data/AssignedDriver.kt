/*
 * Describes a driver by name and rating, with optional image_url photo, city, vehicle and bio.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AssignedDriver(
    val name: String,
    val rating: RatingSummary,
    @SerializedName("image_url") val imageUrl: String? = null,
    val city: String? = null,
    val vehicle: String? = null,
    val bio: String? = null,
)
