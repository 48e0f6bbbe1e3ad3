/*
 * Request body holding one integer delta for adjusting a stock count.
 */
package com.jalritec.app.data

data class StockChange(val delta: Int)
