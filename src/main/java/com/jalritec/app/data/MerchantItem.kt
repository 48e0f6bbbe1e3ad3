/*
 * Pairs an item name with its quantity as one order line.
 */
package com.jalritec.app.data

data class MerchantItem(
    val name: String,
    val quantity: Int
)
