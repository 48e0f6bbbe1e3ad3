/*
 * Body used both to create and to update a courier, matching MerchantCourier without its id.
 */
package com.jalritec.app.data

data class MerchantCourierForm(
    val name: String,
    val phone: String?,
    val active: Boolean
)
