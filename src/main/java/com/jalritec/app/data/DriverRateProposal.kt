package com.jalritec.app.data

import com.google.gson.annotations.SerializedName

// Neuer Fahrer-Vorschlag an einen Kunden (Betrag in Cent).
data class DriverRateProposal(@SerializedName("proposed_cents") val amount: Long)
