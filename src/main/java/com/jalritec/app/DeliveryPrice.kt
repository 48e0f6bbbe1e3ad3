/*
 * Holds a delivery quote and an issue message, and can replace the quote's fee with one agreed
 * with the driver.
 */
package com.jalritec.app

import com.jalritec.app.data.DeliveryEstimate

/** An optional delivery estimate together with an optional issue message. */
data class DeliveryPrice(
    val estimate: DeliveryEstimate? = null,
    val issue: String? = null,
) {
    /** Replaces the estimate's fee with one agreed with the driver, marks it as not priced by the
     *  platform and clears its distances; a null fee leaves the price unchanged. */
    fun withAgreedFee(fee: Long?): DeliveryPrice {
        val amount = fee ?: return this
        // With no estimate, the result keeps a null estimate. The issue message is kept either
        // way.
        val quote = estimate?.copy(
            fee = amount,
            appliedRule = "driver_agreement",
            platformPricing = false,
            distanceKm = null,
            pricingDistanceKm = null,
        )
        return copy(estimate = quote)
    }
}
