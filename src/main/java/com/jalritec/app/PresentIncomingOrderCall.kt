/*
 * Presents an incoming order call by first clearing any earlier notification for that call id,
 * then recording it in the call history, then reporting it as ringing.
 */
package com.jalritec.app

import android.content.Context
import com.jalritec.app.data.IncomingOrderCall
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactState
import com.jalritec.app.data.OrderVoiceCall

suspend fun presentIncomingOrderCall(
    context: Context, call: OrderVoiceCall, order: String,
    latest: OrderContactState?, api: OrderContactApi, token: String
) {
    cancelIncomingCall(context, call.id)
    // When latest is null, the peer name and phone are recorded as null.
    TlenCallHistory.presented(context, IncomingOrderCall(call.id, order, latest?.peerName, latest?.peerPhone))
    contactResult { markOrderCallRinging(api, token, order, call) }
}
