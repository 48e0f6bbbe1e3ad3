/*
 * Groups a customer's optional image URL, rating summary and list of recently received ratings.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class CustomerReputation(
    @SerializedName("image_url") val imageUrl: String?,
    val rating: RatingSummary,
    @SerializedName("recent_ratings") val recentRatings: List<CustomerReceivedRating>
)
