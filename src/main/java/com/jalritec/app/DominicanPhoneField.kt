/*
 * Turns free-form input into canonical values and supplies the phone entry widget. Phone text
 * loses its separators, must match a Dominican number, and comes back as "+1" plus ten digits, or
 * null. Identity text becomes either a lowercased email or an eleven-digit string. The text field
 * only passes raw edits through change.
 */
package com.jalritec.app

import android.util.Patterns
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.text.Regex

private val separators = Regex("[\\s().-]+")

// Optional +1 / 1 country prefix, then a 809, 829 or 849 area code and seven digits.
private val dominicanPhone = Regex("(?:\\+?1)?((?:809|829|849)[0-9]{7})")

/**
 * Example: "(829) 555-1234" becomes "8295551234" once separators are stripped, group 1 captures
 * it, and the result is "+18295551234". Any non-matching input yields null.
 */
fun normalizeDominicanPhone(value: String): String? =
    dominicanPhone.matchEntire(value.replace(separators, ""))?.groupValues?.get(1)?.let { "+1$it" }

fun normalizeCustomerIdentity(value: String): String? {
    val trimmed = value.trim()
    // Emails longer than 254 characters skip this branch and fall through to the digit check,
    // which they cannot pass. Locale.ROOT keeps the lowercasing the same on every device locale.
    if (trimmed.length <= 254 && Patterns.EMAIL_ADDRESS.matcher(trimmed).matches()) {
        return trimmed.lowercase(Locale.ROOT)
    }
    // Only spaces and hyphens are removed here, so "001-1234567-8" becomes "00112345678". Anything
    // other than exactly eleven digits returns null.
    val normalized = trimmed.replace(Regex("[\\s-]"), "")
    return normalized.takeIf { it.matches(Regex("[0-9]{11}")) }
}

@Composable
fun DominicanPhoneField(
    value: String,
    change: (String) -> Unit,
    busy: Boolean,
    optional: Boolean = false,
) = TextField(
    value = value,
    onValueChange = change,
    modifier = Modifier.fillMaxWidth(),
    enabled = !busy,
    label = {
        Text(
            if (optional)
                "Teléfono de contacto (opcional)"
            else
                "Teléfono dominicano",
        )
    },
    placeholder = { Text("(829) 000-0000") },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
    singleLine = true,
    shape = RoundedCornerShape(16.dp),
    colors = TextFieldDefaults.colors(
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
    ),
)
