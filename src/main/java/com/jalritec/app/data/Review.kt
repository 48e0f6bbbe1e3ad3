/*
 * Carries a star count with an optional comment.
 */
package com.jalritec.app.data

/**
 * The comment defaults to null.
 */
data class Review(val stars: Int, val comment: String? = null)
