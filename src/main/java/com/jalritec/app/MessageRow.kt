/*
 * Pairs an order message with an optional time for chat display, keyed by the message id.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderMessage

/** A chat row for a single order message. */
data class MessageRow(val message: OrderMessage, val time: String?) : ChatRow {
    override val key: String = "message-${message.id}"
}
