/*
 * Carries the editable profile fields: a required name plus an optional phone and address.
 */
package com.jalritec.app.data

data class CustomerProfileUpdate(
    val name: String,
    val phone: String?,
    val address: Point?
)
