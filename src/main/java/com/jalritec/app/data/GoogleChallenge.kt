/*
 * Wraps one nonce string in a single-field data class.
 */
package com.jalritec.app.data

data class GoogleChallenge(val nonce: String)
