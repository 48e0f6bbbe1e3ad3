/*
 * Holds an identifier and an outcome string from the contact inbox.
 */
package com.jalritec.app.data

data class OrderCallOutcome(val id: String, val outcome: String)
