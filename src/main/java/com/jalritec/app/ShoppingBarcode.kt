/*
 * Decides whether a scanned code belongs to an expected item. It accepts an exact trimmed match,
 * or equal GTINs after both codes pass the check-digit test and are zero-padded to 14 digits.
 * Eight-digit UPC-E scans can first be expanded to UPC-A through ZXing.
 */
package com.jalritec.app

import com.google.zxing.oned.UPCEReader

/**
 * ¿El código leído coincide con el del ítem?
 *
 * Coincidencia = exacta, o igualdad de GTIN (ambos códigos normalizados a 14
 * dígitos con dígito de control válido).
 */
fun shoppingBarcodeMatches(expected: String, scanned: String, upcE: Boolean = false): Boolean {
    val exp = expected.trim()
    val got = scanned.trim()
    if (exp.isEmpty() || got.isEmpty()) return false
    // An exact match also accepts non-numeric codes, which the GTIN path would reject.
    if (exp == got) return true

    val expG = shoppingGtin(exp)
    // The scan is expanded only when the caller passes upcE. Otherwise eight digits are checked as
    // EAN-8.
    val gotG = shoppingGtin(if (upcE && got.length == 8 && got.all { it in '0'..'9' }) {
        // UPC-E comprimido de 8 dígitos: expandir a UPC-A antes de normalizar.
        UPCEReader.convertUPCEtoUPCA(got)
    } else got)
    // The null check stops two invalid codes from matching through null == null.
    return expG != null && expG == gotG
}

/**
 * Llevar un código GS1 válido a su forma de GTIN de 14 dígitos, para comparar
 * ids que vinieron en formatos distintos.
 *
 * Exige longitud 8, 12, 13 o 14, solo dígitos y un dígito de control de
 * módulo 10 correcto; si no, devuelve null.
 */
private fun shoppingGtin(code: String): String? {
    if (code.length !in setOf(8, 12, 13, 14)) return null
    if (!code.all { it in '0'..'9' }) return null
    // Example "96385074": the reversed digits 4,7,0,5,8,3,6,9 are weighted 1,3,1,3… and sum to 90.
    // That is a multiple of 10, so the result is "00000096385074".
    val sum = code.reversed()
        .mapIndexed { i, c -> c.digitToInt() * if (i % 2 == 0) 1 else 3 }
        .sum()
    return if (sum % 10 != 0) null else code.padStart(14, '0')
}
