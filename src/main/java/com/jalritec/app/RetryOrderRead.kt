/*
 * Repeats the read receipt every five seconds until one call succeeds, looping until the coroutine
 * is cancelled.
 */
package com.jalritec.app

import com.jalritec.app.data.OrderContactApi
import kotlinx.coroutines.delay

suspend fun retryOrderRead(
    api: OrderContactApi,
    auth: String,
    order: String,
    latest: Long,
) {
    while (true) {
        if (contactResult { markOrderRead(api, auth, order, latest) }.isSuccess) {
            return
        }
        delay(5_000)
    }
}
