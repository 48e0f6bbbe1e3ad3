package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Tarifa de delivery y factura
data class MerchantRate(
    @SerializedName("delivery_cents") val cents: Long,
    @SerializedName("offers_fiscal_receipt") val offersFiscalReceipt: Boolean
)
