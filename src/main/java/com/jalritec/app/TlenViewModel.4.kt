/*
 * A view model keeps the customer session, the offline store and the favorites list as Compose
 * state. Registration builds a profile and a form, calls the server, and then hands the result to
 * keepCustomerSession. keepCustomerSession saves the offline state before it activates the new
 * session and syncs pending orders. Network tasks capture the session token first and apply their
 * results only if that same token is still active, so a session switch during a call drops the
 * stale result.
 */
package com.jalritec.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.jalritec.app.data.Api
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Product
import com.jalritec.app.data.Session
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class TlenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A Retrofit client with Gson conversion; every request in this class goes through it.
     */
    internal val api: Api = Retrofit.Builder()
        .baseUrl("https://shop.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    internal val store: OfflineStore = OfflineStore(application)

    /**
     * Observable list that only loadFavorites replaces, and only while the token it loaded with is
     * still current.
     */
    var favorites: List<Product> by mutableStateOf(emptyList())
        private set

    var updatingFavorites by mutableStateOf(false)
        private set

    fun linkGoogle(
        credential: GoogleCredential,
    ) = task {
        // The token is captured before the call, so the linked flag is applied only if that same
        // session is still active when the call returns.
        val token = session?.token
        api.googleLink(auth(), credential)
        session?.takeIf { it.token == token }?.let { session = it.copy(googleLinked = true) }
        setMessage("Cuenta de Google vinculada.")
    }

    fun customerRegister(
        phone: String?,
        name: String,
        referralCode: String?,
        password: String?,
        google: GoogleCredential? = null,
        importGooglePhoto: Boolean = false,
        identity: String? = null,
        businessInvitation: String? = null,
    ) = task {
        // Con pedidos pendientes se conserva el perfil anterior para exigir la misma cuenta.
        val existing = offline.profile.takeIf { offline.queue.isNotEmpty() }
        // The previous device key is reused only while queued orders exist; otherwise a fresh key
        // is made.
        val key = existing?.deviceKey ?: store.newDeviceKey()
        val profile = CustomerProfile(
            phone = phone,
            name = name,
            null,
            deviceKey = key,
            termsVersionAccepted = "2026-12-07",
            referralCode = referralCode,
            acceptedTerms = true,
        )
        val body = customerRegistrationForm(profile).apply {
            businessInvitation?.let { addProperty("business_invitation", it) }
            password?.let { addProperty("new_password", it) }
            identity?.let { addProperty(if (it.contains('@')) "email" else "cedula", it) }
            existing?.accountId?.let { addProperty("expected_account_id", it) }
            // expected_phone is sent only when the old profile has no account id; otherwise
            // expected_account_id above identifies it.
            existing?.takeIf { it.accountId == null }
                ?.phone?.let { addProperty("expected_phone", it) }
            google?.let {
                addProperty("google_token", it.token)
                addProperty("google_nonce", it.nonce)
            }
        }
        val value = api.register(body)
        keepCustomerSession(value.customerProfile(key), value)
        // The photo is imported only if the server did not report a Google sign-in, the caller
        // asked for the import and the credential has a photo URL.
        if (!value.googleSignIn) google?.googlePhotoUrl
            ?.takeIf { importGooglePhoto }
            ?.let { pictureUrl ->
                if (session?.token == value.token) {
                    val imported = contactResult { uploadCustomerPhoto(pictureUrl, value) }
                    // The token is checked again after the upload, because the session may have
                    // changed while it ran.
                    session?.takeIf { it.token == value.token }?.let {
                        if (imported.isSuccess) {
                            session = it.copy(imageUrl = imported.getOrThrow().imageUrl)
                        }
                        if (imported.isFailure) setMessage("Cuenta creada. Puedes volver a agregar tu foto desde Mi cuenta.")
                    }
                }
            }
    }

    private fun customerDeviceKey(
        phone: String,
    ): String? {
        // A different phone is refused while orders are queued; a null result tells the caller to
        // stop.
        if (offline.profile?.phone != null &&
            offline.profile?.phone != phone &&
            offline.queue.isNotEmpty()) {
            setMessage("Entra con el teléfono anterior para resolver los pedidos pendientes antes de cambiar de cuenta.")
            return null
        }
        return offline.profile?.takeIf { it.phone == phone }?.deviceKey
            ?: store.newDeviceKey()
    }

    private fun keepCustomerSession(
        profile: CustomerProfile,
        value: Session,
    ) {
        val previous = offline.profile
        // Account ids are compared when both are known. Otherwise both profiles must be
        // phone-based with equal phones: a previous "555" and a new "555" match.
        val sameAccount = previous != null && if (
            previous.accountId != null && profile.accountId != null
        ) {
            previous.accountId == profile.accountId
        } else {
            !previous.identityBased && !profile.identityBased &&
                previous.phone != null && previous.phone == profile.phone
        }
        val queue = offline.queue.map { order ->
            val message = "Revisa este pedido antes de enviarlo."
            // For a different account, each queued order is flagged unless it already has an
            // issue, and the receipts are dropped below.
            if (sameAccount) order else order.copy(issue = order.issue ?: message)
        }
        // La sesión nueva solo se activa si el estado offline se guardó con éxito.
        if (!saveOffline(offline.copy(
                profile = profile,
                queue = queue,
                receipts = if (sameAccount) offline.receipts else emptyList(),
                preferences = value.preferences,
            ))) return
        // The old session is cleared before the new one is activated, and syncPending runs last so
        // it uses the new session.
        clearSession()
        markCustomerConnected()
        activateCustomerSession(value)
        setMessage("Sesión iniciada.")
        syncPending()
    }

    private fun isCustomerSessionCurrent(value: Session) =
        "customer" in value.roles &&
            value.token.isNotBlank() &&
            (value.expiresAt ?: Long.MAX_VALUE) > System.currentTimeMillis() / 1000

    fun hasCustomerSession() = customerProfile != null && session?.let { isCustomerSessionCurrent(it) } == true

    suspend fun loadFavorites(
        token: String?,
    ) {
        // Skips a load while another is running, or when the given token no longer matches the
        // session.
        if (updatingFavorites || session?.token != token) return
        updatingFavorites = true
        try {
            val loaded = contactResult { api.customerFavorites("Bearer $token") }
            if (loaded.isSuccess && session?.token == token) favorites = loaded.getOrThrow()
        } finally {
            if (session?.token == token) updatingFavorites = false
        }
    }
}
