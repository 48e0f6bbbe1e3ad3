package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** A category of the category tree. */
data class CatalogCategory(
    val id: Long,
    val name: String,
    @SerializedName("parent_id") val parentId: Long?,
    @SerializedName("image_url") val imageUrl: String? = null,
)
