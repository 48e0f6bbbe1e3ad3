/*
 * One product found near a point by the nearby catalog search.
 */
package com.jalritec.app.data

data class NearbyProduct(val product: Product)
