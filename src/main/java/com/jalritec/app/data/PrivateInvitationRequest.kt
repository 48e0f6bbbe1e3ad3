/*
 * Bundles a day count with an approval flag that Gson maps to requires_approval.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PrivateInvitationRequest(
    val days: Int,
    @SerializedName("requires_approval") val requiresApproval: Boolean
)
