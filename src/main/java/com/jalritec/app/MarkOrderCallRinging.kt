/*
 * Tells the contact API, by call id, that the order's call is ringing.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall

suspend fun markOrderCallRinging(api: OrderContactApi, auth: String, order: String, call: OrderVoiceCall) {
    api.ringingOrderCall(auth, order, call.id)
}
