/*
 * Wraps a single driver document as one string value.
 */
package com.jalritec.app.data

data class DriverDocument(
    val document: String
)
