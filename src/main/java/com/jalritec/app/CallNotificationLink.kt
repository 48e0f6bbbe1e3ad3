/*
 * Holds order and call strings plus an answer flag, compared by value.
 */
package com.jalritec.app

data class CallNotificationLink(
    val order: String,
    val call: String,
    val answer: Boolean,
)
