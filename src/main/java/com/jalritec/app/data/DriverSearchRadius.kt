package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Suchradius des Fahrers in km; null = kein Radius gesetzt.
data class DriverSearchRadius(@SerializedName("radius_km") val radius: Int?)
