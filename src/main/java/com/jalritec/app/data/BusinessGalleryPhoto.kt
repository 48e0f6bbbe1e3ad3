/*
 * Pairs a gallery photo's id with its image URL, read from image_url.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class BusinessGalleryPhoto(
    val id: Long,
    @SerializedName("image_url") val imageUrl: String
)
