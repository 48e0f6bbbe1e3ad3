/*
 * Builds a no-argument callback that runs exit with everything passed in; nothing runs until it is
 * invoked.
 */
package com.jalritec.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.CoroutineScope

/**
 * call, token and order are fixed when the callback is built, while the MutableState holders are
 * shared references.
 */
fun exitOrderCallAction(
    close: () -> Unit, busy: MutableState<Boolean>, joined: MutableState<String>,
    context: Context, scope: CoroutineScope, dismissed: MutableState<String>,
    api: OrderContactApi, token: String, order: String, call: OrderVoiceCall?,
    error: MutableState<String>, change: MutableIntState
) = { exit(close, busy, joined, context, scope, dismissed, api, token, order, call, error, change) }
