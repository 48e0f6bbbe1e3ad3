/*
 * Carries the list of role strings given to a driver.
 */
package com.jalritec.app.data

data class DriverIdentity(
    val roles: List<String>
)
