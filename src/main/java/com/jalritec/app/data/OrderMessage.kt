package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Un mensaje dentro del chat de un pedido. `mine` viene del servidor.
 */
data class OrderMessage(
    val id: Long,
    val mine: Boolean,
    val body: String,
    @SerializedName("sent_at") val sentAt: String? = null,
    /** Cuándo se leyó; null si todavía no. */
    @SerializedName("read_at") val readAt: String? = null,
)
