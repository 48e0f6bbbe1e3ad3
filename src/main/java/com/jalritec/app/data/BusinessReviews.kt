/*
 * Groups a RatingSummary with the list of Review comments beside it.
 */
package com.jalritec.app.data

data class BusinessReviews(
    val summary: RatingSummary,
    val comments: List<Review>
)
