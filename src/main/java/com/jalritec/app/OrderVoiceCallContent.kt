/*
 * Composes the voice media for an order call only when the call is usable, passing along the mute
 * flag and ICE servers and sending status reports into mediaStatus.
 */
package com.jalritec.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactState
import com.jalritec.app.data.OrderVoiceCall

@Composable
fun orderVoiceCallContent(
    call: OrderVoiceCall, latest: OrderContactState?, api: OrderContactApi,
    token: String, order: String, joined: MutableState<String?>, muted: MutableState<Boolean>,
    mediaStatus: MutableState<String?>
) {
    // Media runs only for the joined active call that is still the current one
    if (call.status == "active" && call.id == joined.value)
        // Requiring latest to describe this same call ensures the ICE servers belong to it.
        if (latest != null && latest.call?.id == call.id)
            // Keying by call id makes a different call start fresh content, discarding remembered
            // state from the previous one.
            key(call.id) {
                OrderVoiceMedia(
                    api, token, order, call, latest.iceServers, muted.value,
                    remember { { status: String -> mediaStatus.value = status } })
            }
}
