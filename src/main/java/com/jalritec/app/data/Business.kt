/*
 * Holds one business as read from JSON, with the Gson SerializedName annotations mapping
 * snake_case keys such as delivery_cents and image_url onto the camelCase properties.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * The delivery fee is a whole number of cents, so 250 means 2.50. Since privateCash is a nullable
 * Boolean, it can be true, false or absent. The Kotlin defaults apply when the class is built in
 * code.
 */
data class Business(
    val id: Long,
    val name: String,
    val category: String,
    val municipality: String,
    val demo: Boolean,
    @SerializedName("delivery_cents") val delivery: Long = 0,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("profile_image_url") val profileImageUrl: String? = null,
    @SerializedName("offers_fiscal_receipt") val offersFiscalReceipt: Boolean = false,
    @SerializedName("purchase_location") val purchaseLocation: Point? = null,
    @SerializedName("primary_color") val primaryColor: String? = null,
    @SerializedName("secondary_color") val secondaryColor: String? = null,
    @SerializedName("welcome_message") val welcomeMessage: String? = null,
    val audience: String? = null,
    @SerializedName("private_cash") val privateCash: Boolean? = null,
    @SerializedName("private_transfer_instructions") val privateTransferInstructions: String? = null,
    @SerializedName("catalog_store") val catalogStore: Boolean = false
)
