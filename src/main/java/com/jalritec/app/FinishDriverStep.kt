/*
 * Advances a driver order one step: it records arrival, or, once arrived, records delivery and
 * clears that order's saved shopping checklist entries.
 */
package com.jalritec.app

import androidx.core.content.edit
import com.jalritec.app.data.CashCollection
import com.jalritec.app.data.DriverOffer

internal suspend fun TlenViewModel.finishDriverStep(
    arrived: Boolean,
    order: DriverOffer,
) {
    // Delivery reports cash collection of the order total only for cash_on_delivery orders.
    val updated = if (arrived) api.deliver(auth(), order.id, CashCollection(order.paymentMethod == "cash_on_delivery", order.total)) else api.arrive(auth(), order.id)
    driverOrders = driverOrders.map { if (it.id == order.id) updated else it }
    if (arrived) sessionPreferences.edit {
        sessionPreferences.all.keys.filter { it.startsWith("shopping_checklist:${order.id}:") }.forEach { remove(it) }
    }
    message = if (arrived) "Pedido marcado como entregado." else "Llegada registrada. Se avisará al cliente."
}
