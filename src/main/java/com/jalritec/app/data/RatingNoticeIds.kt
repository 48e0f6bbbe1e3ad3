/*
 * Wraps a list of Long ids as a single value.
 */
package com.jalritec.app.data

data class RatingNoticeIds(val ids: List<Long>)
