package com.jalritec.app.data

/**
 * "He leído hasta el mensaje [through]".
 */
data class OrderReadReceipt(val through: Long)
