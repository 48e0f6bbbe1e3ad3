package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Lo que un usuario tiene pendiente: llamadas entrantes, mensajes sin leer y
 * resultados de llamadas.
 */
data class OrderContactInbox(
    val calls: List<IncomingOrderCall>,
    val messages: List<UnreadOrderMessage>,
    @SerializedName("call_outcomes") val callOutcomes: List<OrderCallOutcome>? = null,
)
