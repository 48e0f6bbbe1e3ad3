/*
 * An order kept in the offline queue until it is sent; issue holds the reason it needs review.
 */
package com.jalritec.app.data

data class QueuedOrder(
    val id: String,
    val checkout: Checkout,
    val issue: String? = null,
)
