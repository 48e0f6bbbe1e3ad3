/*
 * Gson-mapped order summary; business is nullable, and customer defaults to null when the
 * constructor is called without it.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminOrder(
    val id: String,
    val status: String,
    val business: String?,
    // El total llega en centavos como total_cents.
    @SerializedName("total_cents") val total: Long,
    val customer: String? = null
)
