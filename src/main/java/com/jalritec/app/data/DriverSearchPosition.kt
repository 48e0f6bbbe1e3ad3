package com.jalritec.app.data

// Such-Position des Fahrers als Breiten-/Längengrad.
data class DriverSearchPosition(val lat: Double, val lon: Double)
