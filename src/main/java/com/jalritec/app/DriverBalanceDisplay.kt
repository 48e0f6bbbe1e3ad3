/*
 * Balance in cents, which may be null, plus a staleness flag.
 */
package com.jalritec.app

data class DriverBalanceDisplay(
    val cents: Long? = null,
    val stale: Boolean = false,
)
