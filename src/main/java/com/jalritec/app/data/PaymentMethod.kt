/*
 * Keeps payment methods as wire strings and turns them into Spanish display labels, with anything
 * unmatched falling back to the transfer text.
 */
package com.jalritec.app.data

/**
 * The payment methods a client can choose from, as the wire speaks them.
 */
object PaymentMethod {
    const val CASH = "cash_on_delivery"

    /**
     * No branch in label matches TRANSFER; it gets the transfer text through the else branch.
     */
    const val TRANSFER = "bank_transfer"

    const val POINTS = "tlenpoints"

    const val REFERRAL = "referral_credit"

    /**
     * The Spanish line shown for a given method. Any method not listed here, including null,
     * reads as a bank transfer.
     */
    fun label(method: String?): String = when (method) {
        CASH -> "Efectivo contra entrega"
        POINTS -> "Pagado con TlenPoints"
        REFERRAL -> "Pagado con crédito de referidos"
        else -> "Transferencia bancaria"
    }
}
