/*
 * Declares the common row type for chat lists, keyed by a string.
 */
package com.jalritec.app

/** One row in a chat list, identified by a stable [key]. */
sealed interface ChatRow {
    val key: String
}
