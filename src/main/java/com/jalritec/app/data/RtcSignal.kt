/*
 * Holds one signal as an id, a kind and a payload string.
 */
package com.jalritec.app.data

data class RtcSignal(val id: Long, val kind: String, val payload: String)
