/*
 * Shows call and WhatsApp buttons for a validated international phone number. Each button launches
 * a system intent, and an error text replaces the hint when no app handles it.
 */
package com.jalritec.app

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Call and WhatsApp buttons for a phone number in international form; shows nothing for any other input. */
@Composable
fun CustomerContact(phone: String) {
    // Requires a plus sign, a non-zero first digit and 8 to 15 digits in total.
    if (!phone.matches(Regex("^\\+[1-9][0-9]{7,14}$"))) return
    val context = LocalContext.current
    // Keyed on phone, so a new number clears any earlier error.
    var error by remember(phone) { mutableStateOf<String?>(null) }
    fun open(action: String, data: Uri) {
        try {
            context.startActivity(Intent(action, data))
            error = null
        } catch (_: Throwable) {
            error = if (action == Intent.ACTION_DIAL) "No hay un marcador disponible." else "No se pudo abrir WhatsApp."
        }
    }
    OutlinedButton({ open(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)) }) { Text("Llamar") }
    // The link drops the leading plus, so +5491122334455 becomes wa.me/5491122334455.
    OutlinedButton({ open(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${phone.drop(1)}")) }) { Text("WhatsApp") }
    Text(error ?: "Desde el chat de WhatsApp puedes escribir o llamar por internet.")
}
