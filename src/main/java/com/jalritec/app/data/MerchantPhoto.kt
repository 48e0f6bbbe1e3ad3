/*
 * Wraps a single photo URL read from the image_url JSON key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class MerchantPhoto(
    @SerializedName("image_url") val imageUrl: String
)
