/*
 * Wraps a single transfer reference string in a value-compared data class.
 */
package com.jalritec.app.data

data class PrivateTransferReference(val reference: String)
