package com.jalritec.app.data

/** GET /terms */
data class Terms(
    val version: String,
    val url: String
)
