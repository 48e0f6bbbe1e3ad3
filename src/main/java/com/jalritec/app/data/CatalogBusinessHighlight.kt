/*
 * Describes a highlighted catalog entry by key and name, with an optional logo, cover image and
 * linked Business.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CatalogBusinessHighlight(
    val key: String,
    val name: String,
    @SerializedName("logo_url") val logoUrl: String?,
    val business: Business?,
    @SerializedName("cover_url") val coverUrl: String? = null
)
