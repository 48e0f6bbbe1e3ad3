/*
 * Account row shared by the user search and membership lists. Snake_case keys map to type,
 * created, the membership fields and expires, and every field except id, name, phone and type may
 * be null.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class AdminDirectoryAccount(
    val id: Long,
    val name: String,
    val phone: String,
    val location: String?,
    val plan: String?,
    @SerializedName("account_type") val type: String,
    @SerializedName("created_at") val created: String?,
    @SerializedName("membership_status") val membershipStatus: String?,
    @SerializedName("membership_display") val membershipDisplay: String?,
    @SerializedName("expires_on") val expires: String?,
)
