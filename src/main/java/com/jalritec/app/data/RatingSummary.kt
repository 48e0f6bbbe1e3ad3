/*
 * Pairs a count with an average that is null when absent.
 */
package com.jalritec.app.data

data class RatingSummary(val count: Int, val average: Double?)
