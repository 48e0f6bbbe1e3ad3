package com.jalritec.app

import com.jalritec.app.data.Line
import com.jalritec.app.data.Product

/** A cart line and its product resolved for display, where the catalogue still carries it. */
data class CartCard(val line: Line, val product: Product?)
