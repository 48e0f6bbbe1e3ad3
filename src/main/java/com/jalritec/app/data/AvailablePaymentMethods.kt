/*
 * Wraps the method strings that the payment-methods endpoint returns.
 */
package com.jalritec.app.data

data class AvailablePaymentMethods(val methods: List<String>)
