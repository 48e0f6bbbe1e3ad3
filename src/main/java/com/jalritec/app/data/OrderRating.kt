package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

/**
 * Lo que se ve al abrir la valoración: el objetivo, el resumen y la reseña
 * propia, si existe.
 */
data class OrderRating(
    val target: String,
    val summary: RatingSummary,
    @SerializedName("my_review") val myReview: Review?,
)
