/*
 * Renders a staff sign-in form that can switch to a registration request, for either a regular
 * mode or the "merchant" mode, which adds business fields. Text state lives in the composable, and
 * the submit button is enabled only once the inputs pass local checks. It then hands a StaffLogin
 * or StaffRegister to the caller's callbacks. A Google credential, whether passed in or obtained
 * through the Google button, replaces the password during registration and can prefill the name
 * and phone.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.StaffRegister
import com.jalritec.app.data.apiBaseUrl

internal const val USE_TERMS_VERSION = "2026-12-07"

@Composable
fun StaffLoginForm(
    mode: String,
    busy: Boolean,
    login: (StaffLogin) -> Unit,
    register: ((StaffRegister) -> Unit)? = null,
    startRegistering: Boolean = false,
    initialGoogle: GoogleCredential? = null,
    googleChallenge: (suspend () -> String)? = null,
    googleLogin: ((GoogleCredential) -> Unit)? = null,
) {
    // Keyed on startRegistering, so a new value from the caller resets the mode, while a user
    // toggle survives recreation until that key changes.
    var registering by rememberSaveable(startRegistering) { mutableStateOf(startRegistering) }
    // Keeps the local digits without the "+1" prefix, falling back to empty when the Google phone
    // does not normalize.
    var phone by rememberSaveable {
        mutableStateOf(
            normalizeDominicanPhone(initialGoogle?.googlePhone.orEmpty())
                ?.removePrefix("+1")
                .orEmpty(),
        )
    }
    // Uses plain remember rather than rememberSaveable, so the password is lost when the state is
    // recreated.
    var password by remember { mutableStateOf("") }
    var fullName by rememberSaveable {
        mutableStateOf(
            initialGoogle?.googleName.orEmpty().trim().take(100),
        )
    }
    var businessName by rememberSaveable { mutableStateOf("") }
    var municipality by rememberSaveable { mutableStateOf("") }
    var businessCategory by rememberSaveable { mutableStateOf("") }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // Seeded from initialGoogle only when the form opens in registration mode. A non-null value
    // means Google registration: the password field is hidden and no password is sent.
    var googleRegistration by remember { mutableStateOf(initialGoogle.takeIf { startRegistering }) }
    val uriHandler = LocalUriHandler.current
    DominicanPhoneField(phone, { phone = it }, busy)
    if (googleRegistration == null) {
        OutlinedTextField(
            password,
            { password = it.take(64) },
            Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )
    }
    if (registering) {
        Field(fullName, { fullName = it.take(100) }, "Nombre completo", busy)
        if (mode == "merchant") {
            Field(businessName, { businessName = it.take(120) }, "Nombre del negocio", busy)
            Field(municipality, { municipality = it.take(100) }, "Municipio", busy)
            Field(businessCategory, { businessCategory = it.take(80) }, "Categoría del negocio", busy)
        }
        Text(
            if (googleRegistration == null) {
                "Si eliges contraseña, usa al menos 10 caracteres. La cuenta queda pendiente de aprobación."
            } else {
                "Confirma tus datos para enviar la solicitud con Google."
            },
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            {
                // runCatching swallows any failure from openUri, such as no app being able to
                // handle the link, so the tap has no effect instead of crashing.
                runCatching {
                    uriHandler.openUri(
                        apiBaseUrl.substringBefore("/api/v1/") + "/terms",
                    )
                }
            },
        ) { Text("Términos") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(termsAccepted, { termsAccepted = it }, enabled = !busy)
            Text("Acepto las condiciones de uso")
        }
    }
    val normalizedPhone = normalizeDominicanPhone(phone)
    // Non-merchant modes need no business data, so this is true for them regardless of the three
    // business fields.
    val businessComplete = mode != "merchant" || (
        businessName.isNotBlank() &&
            municipality.isNotBlank() &&
            businessCategory.isNotBlank()
        )
    // Three characters after trimming is the minimum name length. The Google name prefill below
    // uses the same cutoff.
    val registrationComplete = normalizedPhone != null &&
        fullName.trim().length >= 3 &&
        businessComplete &&
        termsAccepted
    // The upper bound counts UTF-8 bytes, not characters: 30 three-byte characters give 90 bytes
    // and fail, while 10 ASCII characters pass.
    val passwordValid = password.length >= 10 && password.toByteArray().size <= 72
    // With a Google credential the password rule is skipped entirely.
    val passwordOptionalGoogle = googleRegistration != null || passwordValid
    Button(
        {
            // An invalid phone makes the click do nothing. When register is null, registration
            // also silently does nothing.
            normalizedPhone?.let { cleanPhone ->
                if (registering) {
                    register?.invoke(
                        registration(
                            cleanPhone,
                            mode,
                            fullName,
                            businessName,
                            municipality,
                            businessCategory,
                            password.takeIf { googleRegistration == null },
                            googleRegistration,
                        ),
                    )
                } else {
                    // Login sends the raw password. Only non-emptiness is checked for sign-in, not
                    // the 10-character rule.
                    login(StaffLogin(cleanPhone, password, mode))
                }
            }
        },
        Modifier.fillMaxWidth().heightIn(min = 48.dp),
        // Enabled only when not busy, the phone is valid, and the active mode's checks pass:
        // full registration checks, or just a non-empty password for login.
        !busy && normalizedPhone != null &&
            if (registering) registrationComplete && passwordOptionalGoogle else password.isNotEmpty(),
        colors = ButtonDefaults.buttonColors(containerColor = Mamey, contentColor = OnMamey),
    ) {
        Text(
            when {
                // Checked first because a Google credential only exists while registering, so its
                // label takes priority.
                googleRegistration != null -> "Solicitar cuenta con Google"
                registering -> "Solicitar cuenta"
                else -> "Entrar"
            },
        )
    }
    // The Google button appears only when both the token request and login callbacks are supplied.
    if (googleChallenge != null && googleLogin != null) {
        GoogleAccessButton(
            when {
                !registering -> "Iniciar sesión con Google"
                googleRegistration == null -> "Registrarse con Google"
                else -> "Cambiar cuenta de Google"
            },
            enabled = !busy,
            challenge = googleChallenge,
        ) { credential ->
            if (registering) {
                // While registering, the credential is stored instead of submitted, so the user
                // still confirms the details and accepts the terms.
                googleRegistration = credential
                // Names shorter than three characters leave the typed name unchanged.
                credential.googleName?.trim()?.takeIf { it.length >= 3 }?.let {
                    fullName = it.take(100)
                }
                normalizeDominicanPhone(credential.googlePhone.orEmpty())?.let {
                    phone = it.removePrefix("+1")
                }
            } else {
                googleLogin(credential)
            }
        }
    }
    if (register != null) {
        TextButton(
            {
                // Switching modes drops any Google credential but keeps the typed fields.
                googleRegistration = null
                registering = !registering
            },
            enabled = !busy,
        ) {
            Text(if (registering) "Ya tengo cuenta" else "Crear cuenta")
        }
    }
}

/**
 * Trims the name and turns blank business fields into null, so non-merchant requests carry no shop
 * data. The Google token and nonce are null when no credential is given.
 */
private fun registration(
    phone: String,
    mode: String,
    fullName: String,
    businessName: String,
    municipality: String,
    businessCategory: String,
    password: String?,
    google: GoogleCredential? = null,
) = StaffRegister(
    phone = phone,
    password = password,
    mode = mode,
    name = fullName.trim(),
    terms = USE_TERMS_VERSION,
    businessName = businessName.trim().takeIf { it.isNotBlank() },
    municipality = municipality.trim().takeIf { it.isNotBlank() },
    category = businessCategory.trim().takeIf { it.isNotBlank() },
    googleToken = google?.token,
    googleNonce = google?.nonce,
)
