package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// The driver's search radius in km; null means no radius is set.
data class DriverSearchRadius(@SerializedName("radius_km") val radius: Int?)
