/*
 * Four integer counts: products, businesses, drivers and orders.
 */
package com.jalritec.app.data

data class AdminStats(val products: Int, val businesses: Int, val drivers: Int, val orders: Int)
