/*
 * Plain driver record holding id, name, phone and an approval flag.
 */
package com.jalritec.app.data

data class AdminDriver(
    val id: Long,
    val name: String,
    val phone: String,
    val approved: Boolean
)
