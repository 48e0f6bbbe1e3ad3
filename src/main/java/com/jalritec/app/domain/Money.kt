/*
 * Converts between cent amounts and RD$ text, so both functions treat 100 cents as one unit.
 */
package com.jalritec.app.domain

import java.math.BigDecimal

/** Formats an amount in cents as RD$ text (e.g. RD$ 200.00). */
fun money(cents: Long): String = "RD$ " + BigDecimal.valueOf(cents, 2).toPlainString()

/** Parses user-typed amounts ("200", "200.50", "200,50") to cents, or null. */
fun cents(value: String): Long? {
    val amount = value.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
    // Three or more decimals, e.g. "200.505" becoming 20050.5, or overflow makes longValueExact
    // throw, which runCatching turns into null.
    return runCatching { amount.movePointRight(2).longValueExact() }.getOrNull()
}
