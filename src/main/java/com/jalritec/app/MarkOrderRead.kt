/*
 * Sends a read receipt carrying latest for the order's messages to the API.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderReadReceipt

suspend fun markOrderRead(
    api: OrderContactApi,
    auth: String,
    order: String,
    latest: Long,
) {
    api.readOrderMessages(auth, order, OrderReadReceipt(latest))
}
