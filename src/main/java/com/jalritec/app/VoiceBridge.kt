/*
 * Exposes two methods to WebView JavaScript that pass signal messages and status strings on to the
 * supplied Kotlin callbacks.
 */
package com.jalritec.app

import android.webkit.JavascriptInterface

internal class VoiceBridge(
    private val signal: (String, String) -> Unit,
    private val state: (String) -> Unit,
) {
    @JavascriptInterface
    fun send(kind: String, payload: String) = signal(kind, payload)

    @JavascriptInterface
    fun status(value: String) = state(value)
}
