/*
 * Fetches the contact inbox for the given auth value in one call.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactInbox

suspend fun fetchContactInbox(api: OrderContactApi, auth: String): OrderContactInbox =
    api.contactInbox(auth)
