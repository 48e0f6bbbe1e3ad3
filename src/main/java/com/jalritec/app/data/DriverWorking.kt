/*
 * Wraps a single boolean flag for whether the driver is working.
 */
package com.jalritec.app.data

data class DriverWorking(val working: Boolean)
