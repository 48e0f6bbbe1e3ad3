/*
 * Fetches the contact state of one order for the given auth value.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactState

suspend fun fetchContact(api: OrderContactApi, auth: String, order: String): OrderContactState =
    api.contact(auth, order)
