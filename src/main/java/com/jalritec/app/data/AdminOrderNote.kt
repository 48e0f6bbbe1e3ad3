/*
 * Note text paired with the actor recorded for it.
 */
package com.jalritec.app.data

data class AdminOrderNote(val text: String, val actor: String)
