/*
 * Request body for staff/login, sending phone, password and a mode string.
 */
package com.jalritec.app.data

data class StaffLogin(val phone: String, val password: String, val mode: String)
