package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// A customer with the proposed and approved amounts (in cents); `status` is the proposal's
// state and `imageUrl` an optional picture.
data class DriverRateCustomer(
    val id: Long, val name: String,
    @SerializedName("proposed_cents") val proposed: Long?,
    @SerializedName("approved_cents") val approved: Long?,
    @SerializedName("proposal_status") val status: String?,
    @SerializedName("image_url") val imageUrl: String? = null,
)
