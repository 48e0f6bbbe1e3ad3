/*
 * Wraps one payment reference string as a single-field data object.
 */
package com.jalritec.app.data

data class PaymentReference(
    val reference: String,
)
