/*
 * Single-field result whose imageUrl is read from the image_url JSON key.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerPhotoResult(@SerializedName("image_url") val imageUrl: String)
