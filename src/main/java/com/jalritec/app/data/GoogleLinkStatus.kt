/*
 * Holds a single flag telling whether a Google link exists.
 */
package com.jalritec.app.data

data class GoogleLinkStatus(
    val linked: Boolean,
)
