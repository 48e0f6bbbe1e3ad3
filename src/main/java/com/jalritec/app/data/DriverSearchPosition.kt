package com.jalritec.app.data

// The driver's search position as latitude and longitude.
data class DriverSearchPosition(val lat: Double, val lon: Double)
