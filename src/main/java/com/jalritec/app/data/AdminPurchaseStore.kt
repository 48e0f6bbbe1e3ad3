package com.jalritec.app.data

/** Comercio físico de compra (modo admin). */
data class AdminPurchaseStore(val id: Long, val name: String, val municipality: String)
