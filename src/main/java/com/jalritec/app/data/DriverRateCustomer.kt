package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Ein Kunde mit vorgeschlagenem und genehmigtem Betrag (in Cent); `status` = Stand des
// Vorschlags, `imageUrl` = optionales Bild.
data class DriverRateCustomer(
    val id: Long, val name: String,
    @SerializedName("proposed_cents") val proposed: Long?,
    @SerializedName("approved_cents") val approved: Long?,
    @SerializedName("proposal_status") val status: String?,
    @SerializedName("image_url") val imageUrl: String? = null,
)
