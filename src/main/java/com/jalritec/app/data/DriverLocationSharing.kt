/*
 * Holds one flag stating whether a driver's location is shared.
 */
package com.jalritec.app.data

data class DriverLocationSharing(val shared: Boolean)
