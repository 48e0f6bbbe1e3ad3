/*
 * Wraps one phone number string as a single-field data object.
 */
package com.jalritec.app.data

data class Phone(
    val phone: String,
)
