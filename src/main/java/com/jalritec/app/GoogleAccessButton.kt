/*
 * Offers Google sign-in through Credential Manager, plus a control that links a Google account to
 * an existing session. The button gets a nonce from the caller and requests a Google ID token
 * bound to it. It checks the type of the returned credential and passes the token, the nonce and
 * some profile fields to onCredential. Remembered loading and failed flags drive the label, the
 * enabled state and the error text. The link control first asks whether the session's token is
 * already linked and shows the button only after a definite no.
 */
package com.jalritec.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.Session
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * challenge is called once per click. onCredential runs inside the launched coroutine, at most
 * once per successful pick.
 */
@Composable
fun GoogleAccessButton(
    label: String,
    enabled: Boolean,
    challenge: suspend () -> String,
    onDarkBackground: Boolean = false,
    onCredential: (GoogleCredential) -> Unit
) {
    val client = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
    // Without a web client id there is no Google sign-in to offer
    if (client.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // loading is set on click and always cleared in finally, so the button stays disabled while a
    // request is in flight and cannot start a second one.
    var loading by remember { mutableStateOf(false) }
    // Cleared on every new click and set only by the generic catch, so a dismissed picker never
    // shows the error.
    var failed by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = {
            loading = true; failed = false
            scope.launch {
                try {
                    // The same nonce goes into the request and into the GoogleCredential, so
                    // whoever receives it can compare it with the token. If challenge throws, the
                    // error text appears.
                    val nonce = challenge()
                    val request = GetCredentialRequest.Builder()
                        .addCredentialOption(GetSignInWithGoogleOption.Builder(client).setNonce(nonce).build())
                        .build()
                    val response = CredentialManager.create(context).getCredential(context, request)
                    val credential = response.credential
                    // Any other credential type throws IllegalArgumentException here, which ends
                    // up as failed.
                    require(credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                    // The avatar is kept only for an https URI whose host ends in
                    // .googleusercontent.com. An http URI, for example, gives null.
                    val avatar = google.profilePictureUri?.takeIf { it.scheme == "https" && it.host?.endsWith(".googleusercontent.com") == true }
                    onCredential(GoogleCredential(google.idToken, nonce, googleName = google.displayName, googlePhone = google.phoneNumber, googlePhotoUrl = avatar?.toString()))
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation, such as when the scope leaves
                    // composition, propagates instead of showing as a failure.
                    throw e
                } catch (_: GetCredentialCancellationException) {
                    // The user dismissed the picker; nothing to report
                } catch (_: Exception) {
                    failed = true
                } finally { loading = false }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && !loading,
        colors = if (onDarkBackground) ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = Color(0xFF202124), disabledContainerColor = Color(0xFFE5E7EB), disabledContentColor = Color(0xFF4B5563)) else ButtonDefaults.outlinedButtonColors()
    ) {
        Image(painterResource(R.drawable.ic_google_g), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text(if (loading) "Abriendo Google…" else label)
    }
    if (failed) Text("No se pudo abrir el acceso con Google. Intenta de nuevo.", color = if (onDarkBackground) Color(0xFFFFBAB2) else MaterialTheme.colorScheme.error)
}

@Composable
fun GoogleLinkControl(
    session: Session?,
    enabled: Boolean,
    challenge: suspend () -> String,
    status: suspend (String) -> Boolean,
    link: (GoogleCredential) -> Unit
) {
    // Without a session token nothing is rendered.
    val token = session?.token ?: return
    // Restarts whenever the token changes and starts as null. A failed lookup leaves it null.
    val linked by produceState<Boolean?>(null, token) { value = contactResult { status(token) }.getOrDefault(null) }
    // While linked is null (pending or failed) and the session is not flagged as linked, neither
    // the text nor the button is shown.
    if (session.googleLinked == true || linked == true) Text("Cuenta de Google vinculada") else if (linked == false) GoogleAccessButton("Vincular cuenta de Google", enabled, challenge, onCredential = link)
}
