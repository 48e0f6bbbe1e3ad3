/*
 * Pairs a name with an approval flag that Gson reads from requires_approval.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class PrivateInvitationPreview(
    val name: String,
    @SerializedName("requires_approval") val requiresApproval: Boolean
)
