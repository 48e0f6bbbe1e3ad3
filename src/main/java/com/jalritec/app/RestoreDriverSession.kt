/*
 * Loads the saved driver session off the main thread, publishes it and clears restoringDriver; a
 * failed read leaves session null and shows a message.
 */
package com.jalritec.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TlenViewModel.restoreDriverSession() {
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            // An expired session is removed from the store and treated as absent.
            store.readDriverSession()?.let {
                // expiresAt is in epoch seconds and null never expires; for example, expiresAt
                // 1000 at now 1000 counts as expired.
                if ((it.expiresAt ?: Long.MAX_VALUE) <= System.currentTimeMillis() / 1000) {
                    store.removeDriverSession()
                    null
                } else it
            }
        }
    }
    session = saved.getOrNull()
    if (saved.isFailure) message = "No se pudo recuperar la sesión. Inicia sesión de nuevo."
    restoringDriver = false
}
