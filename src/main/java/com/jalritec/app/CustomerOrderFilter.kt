/*
 * Sorts orders into three customer buckets by status string, each with a tab label and an
 * empty-list message. Statuses other than delivered and cancelled, including unknown ones, fall
 * into Active.
 */
package com.jalritec.app

import com.jalritec.app.data.Order

/** The customer-facing order buckets. [Active] holds every order that is neither delivered nor
 *  cancelled; the other filters match orders whose status equals their [query]. */
enum class CustomerOrderFilter(val query: String, val label: String, val empty: String) {
    Active("active", "En curso", "No tienes pedidos en curso."),
    Delivered("delivered", "Entregados", "Todavía no tienes pedidos entregados."),
    Cancelled("cancelled", "Cancelados", "No tienes pedidos cancelados."),
    ;

    fun includes(order: Order): Boolean = when (this) {
        Active -> order.status != "delivered" && order.status != "cancelled"
        else -> order.status == query
    }
}
