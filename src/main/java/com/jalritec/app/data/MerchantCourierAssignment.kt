/*
 * Request body that names the courier for an order; the id may be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class MerchantCourierAssignment(
    @SerializedName("courier_id") val courierId: Long?
)
