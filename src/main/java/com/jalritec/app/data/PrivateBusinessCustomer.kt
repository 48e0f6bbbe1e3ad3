/*
 * Holds one customer entry with an id, a name and a status string.
 */
package com.jalritec.app.data

data class PrivateBusinessCustomer(
    val id: Long,
    val name: String,
    val status: String,
)
