/*
 * Wraps a single status string in a value-compared data class.
 */
package com.jalritec.app.data

data class PrivateCustomerStatus(val status: String)
