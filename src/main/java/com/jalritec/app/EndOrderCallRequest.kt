/*
 * Asks the contact API to end an order's call, by call id.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi

suspend fun endOrderCallRequest(api: OrderContactApi, token: String, order: String, call: String) {
    api.endOrderCall(token, order, call)
}
