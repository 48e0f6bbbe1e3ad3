/*
 * Holds a business's id, name and status as one immutable value.
 */
package com.jalritec.app.data

data class PrivateBusinessLink(
    val id: Long,
    val name: String,
    val status: String
)
