/*
 * Pairs counts of active, pending and disabled customers with one page of customer entries,
 * reusing Page for paging.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PrivateBusinessCustomers(
    val audience: String,
    val capacity: Int?,
    val active: Int,
    val pending: Int,
    val disabled: Int,
    @SerializedName("paid_through") val paidThrough: String?,
    val customers: Page<PrivateBusinessCustomer>,
)
