/*
 * Fetches the driver's orders with the current authorization and shows that page.
 */
package com.jalritec.app

internal suspend fun TlenViewModel.loadAcceptedDriverOrders() {
    val authorization = auth()
    val page = api.driverOrders(authorization)
    showDriverOrders(page)
}
