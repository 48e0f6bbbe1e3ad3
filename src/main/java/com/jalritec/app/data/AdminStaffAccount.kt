/*
 * Staff account record holding an id, a name and a phone, all required.
 */
package com.jalritec.app.data

data class AdminStaffAccount(val id: Long, val name: String, val phone: String)
