/*
 * Holds the driver's rating notices and a flag for a failed load.
 */
package com.jalritec.app

import com.jalritec.app.data.DriverRatingNotice

data class DriverRatingsState(val notices: List<DriverRatingNotice> = emptyList(), val failed: Boolean = false)
