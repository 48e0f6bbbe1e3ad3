/*
 * The point posted to the nearby catalog and purchase-place searches.
 */
package com.jalritec.app.data

data class NearbyPurchaseInput(val lat: Double, val lon: Double)
