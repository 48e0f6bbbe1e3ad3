/*
 * Gson-mapped driver status; position and updatedAt are nullable, so either can be absent.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminDriverLocation(
    val status: String,
    val position: Point?,
    @SerializedName("updated_at") val updatedAt: String?
)
