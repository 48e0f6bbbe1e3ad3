package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * El estado completo del canal: el hilo, la llamada abierta si la hay y los
 * servidores ICE para WebRTC.
 */
data class OrderContactState(
    val messages: List<OrderMessage>,
    val call: OrderVoiceCall?,
    @SerializedName("ice_servers") val iceServers: List<VoiceIceServer>,
    /** A quién se está contactando. */
    @SerializedName("peer_name") val peerName: String? = null,
    /** El teléfono del otro lado; puede faltar. */
    @SerializedName("peer_phone") val peerPhone: String? = null,
)
