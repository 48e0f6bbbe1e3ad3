/*
 * Holds a kind and a payload, like RtcSignal without its id.
 */
package com.jalritec.app.data

data class RtcSignalInput(val kind: String, val payload: String)
