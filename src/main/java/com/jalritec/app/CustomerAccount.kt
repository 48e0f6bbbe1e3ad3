/*
 * The Account tab for customers. Without a customer session it shows sign-in (phone, e-mail or
 * cédula with a password, or Google) and registration (with the referral code and the private
 * invitation handed in from a deep link). With a session it shows the profile, photo and received
 * ratings, password, Google link, purchase preferences, referrals, favourites, a pending private
 * invitation, the private businesses, the dark-theme switch and sign-out. A referral code only
 * serves a new account, so it is forgotten as soon as a customer session exists; a private
 * invitation is forgotten once it is joined (at registration or from its card) or dismissed.
 */
package com.jalritec.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.AccountPasswordInput
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.PrivateInvitationPreview
import com.jalritec.app.data.Session
import com.jalritec.app.domain.money
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import kotlin.coroutines.cancellation.CancellationException

/**
 * forgetInviteCode and forgetPrivateInvite clear the held code and its pending copy (MainActivity's
 * lambdas); without them only the pending copy is removed. extra is drawn at the end of both views.
 */
@Composable
fun CustomerAccount(
    model: TlenViewModel,
    inviteCode: String,
    privateInvite: String,
    dark: Boolean,
    changeTheme: (Boolean) -> Unit,
    checkoutLogin: Boolean,
    onPrivateOrders: () -> Unit,
    forgetInviteCode: (() -> Unit)? = null,
    forgetPrivateInvite: (() -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
) {
    // The context is needed only for the fallback preference edits below.
    val context = LocalContext.current
    // Without the caller's lambdas, the pending copies MainActivity keeps are removed here.
    val forgetInvite = forgetInviteCode ?: { context.getSharedPreferences("referral", Context.MODE_PRIVATE).edit().remove("pending").apply() }
    // Uses the same fallback as the referral code, with its own preferences file.
    val forgetPrivate = forgetPrivateInvite ?: { context.getSharedPreferences("private_invitation", Context.MODE_PRIVATE).edit().remove("pending").apply() }
    val session = model.session
    // A session counts as signed in only when hasCustomerSession also holds. Otherwise the sign-in
    // view is shown even though a session exists.
    val signedIn = session != null && model.hasCustomerSession()
    // The referral code is forgotten as soon as a customer session exists. Because the code is a
    // key, a code that arrives later while signed in is forgotten as well.
    LaunchedEffect(signedIn, inviteCode) { if (signedIn && inviteCode.isNotEmpty()) forgetInvite() }
    // Registration sent the invitation along; the server answered with the business it joined.
    LaunchedEffect(session?.invitedBusiness, privateInvite) {
        // This runs again when the invitation changes, so a new invitation received after joining
        // is also dropped.
        if (session?.invitedBusiness != null && privateInvite.isNotEmpty()) forgetPrivate()
    }
    // The explicit null check keeps session non-null in the else branch, where it is passed on.
    if (session == null || !signedIn) {
        CustomerSignIn(model, inviteCode, privateInvite, checkoutLogin)
    } else {
        SignedInAccount(model, session, privateInvite, dark, changeTheme, onPrivateOrders, forgetPrivate)
    }
    // extra is drawn after whichever view was shown.
    extra?.invoke()
}

/**
 * Sign-in by default; registration when asked for, or at once when a referral code or a private
 * invitation came in.
 */
@Composable
private fun CustomerSignIn(model: TlenViewModel, inviteCode: String, privateInvite: String, checkoutLogin: Boolean) {
    // The codes are keys, so a new referral code or invitation switches the form back to
    // registration.
    var registering by rememberSaveable(inviteCode, privateInvite) {
        mutableStateOf(inviteCode.isNotEmpty() || privateInvite.isNotEmpty())
    }
    val busy = model.busy
    if (checkoutLogin) Text("Inicia sesión o crea tu cuenta para continuar con tu pedido.", fontWeight = FontWeight.Bold)
    model.registrationIssue?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (registering) {
        CustomerRegisterForm(model, inviteCode, privateInvite)
    } else {
        // The identifier is saveable, but the password uses plain remember and is not kept when
        // the activity is recreated.
        var identifier by rememberSaveable { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        Text("Entrar", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // The identifier is capped at 254 characters.
        Field(identifier, { identifier = it.take(254) }, "Teléfono, correo o cédula", busy)
        // Passwords are capped at 72 characters, here and in every password field on this screen.
        PasswordField(password, { password = it.take(72) }, "Contraseña", busy)
        // The identifier is valid when either the identity normalizer or the Dominican phone
        // normalizer accepts it.
        val valid = (normalizeCustomerIdentity(identifier) ?: normalizeDominicanPhone(identifier)) != null
        // The format hint appears only once something has been typed.
        if (identifier.isNotBlank() && !valid) {
            Text("Escribe un teléfono dominicano, un correo o una cédula de 11 dígitos.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The identifier is sent trimmed, and the password is sent exactly as typed.
        Button(
            onClick = { model.customerLogin(identifier.trim(), password) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = !busy && valid && password.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = Mamey, contentColor = OnMamey),
        ) { Text("Entrar") }
        GoogleAccessButton("Iniciar sesión con Google", !busy, model::googleChallenge) { model.googleCustomerLogin(it) }
    }
    // Switching forms is blocked while a request runs.
    TextButton(onClick = { registering = !registering }, enabled = !busy) {
        Text(if (registering) "Ya tengo cuenta" else "Crear cuenta")
    }
}

@Composable
private fun CustomerRegisterForm(model: TlenViewModel, inviteCode: String, privateInvite: String) {
    val busy = model.busy
    var phone by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var identityText by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on the incoming code, so a new referral code replaces whatever was typed.
    var referral by rememberSaveable(inviteCode) { mutableStateOf(inviteCode) }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // A Google credential replaces the password and can fill the name and phone.
    var google by remember { mutableStateOf<GoogleCredential?>(null) }
    // The value is reset to null on each new invitation so the previous business name is not
    // shown. A failed lookup leaves null, which shows the generic invitation text.
    val invitation by produceState<PrivateInvitationPreview?>(null, privateInvite) {
        value = null
        if (privateInvite.isNotEmpty()) value = contactResult { model.businessInvitation(privateInvite) }.getOrNull()
    }
    Text("Crear cuenta", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    val identity = normalizeCustomerIdentity(identityText)
    val cleanPhone = normalizeDominicanPhone(phone)
    // The phone becomes optional once the identity field holds a valid e-mail or cédula.
    DominicanPhoneField(phone, { phone = it }, busy, optional = identity != null)
    Field(name, { name = it.take(100) }, "Nombre completo", busy)
    Field(identityText, { identityText = it.take(254) }, "Correo o cédula (opcional)", busy)
    // Once a Google credential is chosen, the password field is replaced by a note.
    if (google == null) PasswordField(password, { password = it.take(72) }, "Contraseña", busy)
    else Text("Entrarás con tu cuenta de Google.", style = MaterialTheme.typography.bodySmall)
    // The referral code is uppercased and capped at 12 characters.
    Field(referral, { referral = it.uppercase().take(12) }, "Código de referido (opcional)", busy)
    if (privateInvite.isNotEmpty()) {
        Text(
            invitation?.let { "Te unirás a ${it.name}." + if (it.requiresApproval) " El negocio debe aprobar tu acceso." else "" }
                ?: "Tienes una invitación a un negocio privado.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(termsAccepted, { termsAccepted = it }, enabled = !busy)
        Text("Acepto las condiciones de uso")
    }
    // The phone passes when it normalizes, or when it is blank and a valid identity was given. For
    // example, a blank phone with a valid cédula passes, but a malformed phone fails even with a
    // valid cédula.
    val phoneOk = cleanPhone != null || (phone.isBlank() && identity != null)
    // The identity field may be blank, but any text in it must normalize.
    val identityOk = identityText.isBlank() || identity != null
    // With Google, the password is sent as null and the Google photo is imported. An empty
    // referral code or invitation is sent as null.
    Button(
        onClick = {
            model.customerRegister(
                cleanPhone,
                name.trim(),
                referral.trim().takeIf { it.isNotEmpty() },
                password.takeIf { google == null },
                google,
                importGooglePhoto = google != null,
                identity = identity,
                businessInvitation = privateInvite.takeIf { it.isNotEmpty() },
            )
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = !busy && phoneOk && identityOk && name.trim().length >= 3 && termsAccepted && (google != null || password.isNotEmpty()),
        colors = ButtonDefaults.buttonColors(containerColor = Mamey, contentColor = OnMamey),
    ) { Text("Crear cuenta") }
    // A Google account fills the name only if it has at least 3 characters after trimming. It
    // fills the phone only if the Google phone normalizes, and then without the +1 prefix, since
    // the field holds the local number.
    GoogleAccessButton(if (google == null) "Registrarse con Google" else "Cambiar cuenta de Google", !busy, model::googleChallenge) { credential ->
        google = credential
        credential.googleName?.trim()?.takeIf { it.length >= 3 }?.let { name = it.take(100) }
        normalizeDominicanPhone(credential.googlePhone.orEmpty())?.let { phone = it.removePrefix("+1") }
    }
}

@Composable
private fun SignedInAccount(
    model: TlenViewModel,
    session: Session,
    privateInvite: String,
    dark: Boolean,
    changeTheme: (Boolean) -> Unit,
    onPrivateOrders: () -> Unit,
    forgetPrivateInvite: () -> Unit,
) {
    val token = session.token
    val profile = model.customerProfile
    // The loaded profile name wins. The session's name is used until that profile exists.
    val name = profile?.name ?: session.profile?.name.orEmpty()
    Text("Hola, $name", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    // The invitation card appears only while an invitation is pending.
    if (privateInvite.isNotEmpty()) PrivateInvitationCard(model, privateInvite, onPrivateOrders, forgetPrivateInvite)
    CustomerProfilePhoto(model, token, name, session.customerImageUrl)
    ProfilePanel(model, profile)
    GoogleLinkControl(session, !model.busy, model::googleChallenge, { model.googleLinkStatus(it) }) { model.linkGoogle(it) }
    PasswordPanel(model, session)
    CustomerPreferencesPanel(model, token)
    CustomerReferralsPanel(model)
    FavoritesPanel(model, token)
    CustomerPanel("Negocios privados") {
        Text("Compra en los negocios que te invitaron y revisa esos pedidos.", style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = onPrivateOrders, modifier = Modifier.fillMaxWidth()) { Text("Ver negocios privados") }
    }
    CustomerPanel("Apariencia") {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Tema oscuro")
            Switch(checked = dark, onCheckedChange = changeTheme)
        }
    }
    // Delivery alerts are configured here for the customer side (driver = false).
    CustomerPanel("Avisos") { DeliveryAlertControl(token, driver = false) }
    OutlinedButton(onClick = { model.logout() }, modifier = Modifier.fillMaxWidth(), enabled = !model.busy) { Text("Cerrar sesión") }
}

/**
 * Name, phone and delivery address; an identity-based account may leave the phone blank.
 */
@Composable
private fun ProfilePanel(model: TlenViewModel, profile: CustomerProfile?) {
    val busy = model.busy
    // Keyed on the profile, so a new profile object, such as one loaded after saving, replaces
    // unsaved edits.
    var name by remember(profile) { mutableStateOf(profile?.name.orEmpty()) }
    // The +1 prefix is stripped so the field shows the local number, as in registration.
    var phone by remember(profile) { mutableStateOf(profile?.phone?.removePrefix("+1").orEmpty()) }
    var address by remember(profile) { mutableStateOf(profile?.address) }
    val identityBased = profile?.identityBased == true
    val cleanPhone = normalizeDominicanPhone(phone)
    CustomerPanel("Mis datos") {
        Field(name, { name = it.take(100) }, "Nombre completo", busy)
        DominicanPhoneField(phone, { phone = it }, busy, optional = identityBased)
        AddressEditor("Dirección de entrega", "Calle, número, sector", address, { address = it }, enabled = !busy)
        // Saving needs a name of at least 3 characters and a valid phone. An identity-based
        // account may instead leave the phone blank.
        Button(
            onClick = { model.saveProfile(cleanPhone, name.trim(), address) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && name.trim().length >= 3 && (cleanPhone != null || (identityBased && phone.isBlank())),
        ) { Text("Guardar datos") }
    }
}

@Composable
private fun PasswordPanel(model: TlenViewModel, session: Session) {
    val configured = session.passwordConfigured
    // All fields are keyed on the token, so a different session starts with empty fields and no
    // notice.
    var current by remember(session.token) { mutableStateOf("") }
    var password by remember(session.token) { mutableStateOf("") }
    var confirmation by remember(session.token) { mutableStateOf("") }
    var saving by remember(session.token) { mutableStateOf(false) }
    var notice by remember(session.token) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    CustomerPanel(if (configured) "Cambiar contraseña" else "Crear contraseña") {
        // The current password is asked for only when one exists. Otherwise it is sent as null.
        if (configured) PasswordField(current, { current = it.take(72) }, "Contraseña actual", saving)
        PasswordField(password, { password = it.take(72) }, "Nueva contraseña", saving)
        PasswordField(confirmation, { confirmation = it.take(72) }, "Repite la nueva contraseña", saving)
        if (confirmation.isNotEmpty() && confirmation != password) Text("Las contraseñas no coinciden.", color = MaterialTheme.colorScheme.error)
        notice?.let { Text(it) }
        // saving disables the fields and the button until the request finishes.
        Button(
            onClick = {
                saving = true
                notice = null
                scope.launch {
                    // The notice receives either the success text or the error text from
                    // accountError.
                    notice = try {
                        model.changeAccountPassword(AccountPasswordInput(current.takeIf { configured }, password, confirmation))
                        // The fields are cleared only after a successful change.
                        current = ""; password = ""; confirmation = ""
                        "Contraseña guardada."
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        accountError(e, "No se pudo guardar la contraseña.")
                    }
                    // saving is reset after success and after failure alike. Cancellation is
                    // rethrown before reaching this line.
                    saving = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving && password.isNotEmpty() && password == confirmation && (!configured || current.isNotEmpty()),
        ) { Text("Guardar contraseña") }
    }
}

@Composable
private fun FavoritesPanel(model: TlenViewModel, token: String) {
    // Favourites reload whenever the session token changes.
    LaunchedEffect(token) { model.loadFavorites(token) }
    CustomerPanel("Favoritos") {
        val favorites = model.favorites
        // With no favourites yet, a progress bar shows during an update. Otherwise the empty
        // message is shown.
        if (favorites.isEmpty()) {
            if (model.updatingFavorites) LinearProgressIndicator(Modifier.fillMaxWidth())
            else Text("Todavía no tienes favoritos.")
        }
        favorites.forEach { product ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                Text(product.name, Modifier.weight(1f))
                Text(money(product.estimated), style = MaterialTheme.typography.bodySmall)
                // The callback passed to toggleFavorite does nothing here. All buttons are
                // disabled while any favourite update runs.
                TextButton(onClick = { model.toggleFavorite(product) {} }, enabled = !model.updatingFavorites) { Text("Quitar") }
            }
        }
    }
}

/**
 * Previews the invitation; joining forgets the code, remembers an active business (none while
 * access waits for approval, so the list opens) and opens the private businesses.
 */
@Composable
private fun PrivateInvitationCard(model: TlenViewModel, code: String, open: () -> Unit, forget: () -> Unit) {
    // All card state is keyed on the code, so a new invitation starts with no preview, no error
    // and no join in progress.
    var preview by remember(code) { mutableStateOf<PrivateInvitationPreview?>(null) }
    var error by remember(code) { mutableStateOf<String?>(null) }
    var joining by remember(code) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The preview is fetched once per code. A failure shows the server's message or the fallback
    // text.
    LaunchedEffect(code) {
        contactResult { model.businessInvitation(code) }
            .onSuccess { preview = it }
            .onFailure { error = accountError(it, "No se pudo consultar la invitación.") }
    }
    CustomerPanel("Invitación a un negocio privado") {
        val current = preview
        // The progress bar shows only while there is neither a preview nor an error.
        if (current != null) {
            Text(current.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            if (current.requiresApproval) Text("El negocio debe aprobar tu acceso.", style = MaterialTheme.typography.bodySmall)
        } else if (error == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Joining needs a loaded preview, which also blocks it after a failed lookup.
            Button(
                onClick = {
                    joining = true
                    error = null
                    scope.launch {
                        contactResult { model.joinPrivateBusiness(code) }
                            .onSuccess { link ->
                                model.rememberPrivateBusiness(link.id.takeIf { link.status == "active" })
                                // The invitation is forgotten before the private businesses open,
                                // so the card does not come back.
                                forget()
                                open()
                            }
                            .onFailure { error = accountError(it, "No se pudo aceptar la invitación.") }
                        // joining is reset after both outcomes so the buttons enable again.
                        joining = false
                    }
                },
                enabled = current != null && !joining,
            ) { Text("Unirme") }
            // Discarding only forgets the code locally. No request is sent.
            TextButton(onClick = forget, enabled = !joining) { Text("Descartar") }
        }
    }
}

@Composable
fun PasswordField(value: String, change: (String) -> Unit, label: String, busy: Boolean) {
    // The field is disabled while busy, masks its input and uses the password keyboard.
    OutlinedTextField(
        value,
        change,
        Modifier.fillMaxWidth(),
        enabled = !busy,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}

/**
 * The server's "message" for a 4xx answer, else the fallback.
 */
internal fun accountError(error: Throwable, fallback: String): String =
    (error as? HttpException)?.takeIf { it.code() in 400..499 }?.let { e ->
        runCatching { JSONObject(e.response()?.errorBody()?.string().orEmpty()).getString("message") }.getOrNull()
    } ?: fallback
