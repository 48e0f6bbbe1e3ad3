package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/** Categoria da árvore de categorias. */
data class CatalogCategory(
    val id: Long,
    val name: String,
    @SerializedName("parent_id") val parentId: Long?,
    @SerializedName("image_url") val imageUrl: String? = null,
)
