/*
 * Courier record returned by the merchant courier endpoints; the phone may be absent.
 */
package com.jalritec.app.data

data class MerchantCourier(
    val id: Long,
    val name: String,
    val phone: String?,
    val active: Boolean
)
