/*
 * The text of a note an admin adds to an order.
 */
package com.jalritec.app.data

data class AdminNoteInput(val text: String)
