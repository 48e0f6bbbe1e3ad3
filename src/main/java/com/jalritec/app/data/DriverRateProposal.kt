package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// A driver's new rate proposal to a customer (amount in cents).
data class DriverRateProposal(@SerializedName("proposed_cents") val amount: Long)
