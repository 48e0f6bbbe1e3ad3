/*
 * Wraps a single approved flag as a model value.
 */
package com.jalritec.app.data

data class Approval(val approved: Boolean)
