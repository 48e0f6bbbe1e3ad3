/*
 * Holds a labeled coordinate pair with an optional reference that defaults to null.
 */
package com.jalritec.app.data

data class Point(val label: String, val lat: Double, val lon: Double, val reference: String? = null)
