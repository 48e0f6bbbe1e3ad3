/*
 * Holds an invoice type with an optional tax id and legal name.
 */
package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

data class InvoicePreference(
    val type: String,
    @SerializedName("tax_id") val taxId: String? = null,
    @SerializedName("legal_name") val legalName: String? = null,
) {
    /**
     * Only the exact type "fiscal" gets the fiscal label, and any other value falls back.
     */
    val label: String get() = if (type == "fiscal") "Comprobante fiscal" else "Consumidor final"
}
