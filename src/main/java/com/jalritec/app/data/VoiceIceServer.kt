package com.jalritec.app.data

/** Un servidor ICE para WebRTC: STUN o TURN. */
data class VoiceIceServer(
    val urls: String,
    val username: String?,
    val credential: String?
)
