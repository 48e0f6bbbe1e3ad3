/*
 * Holds the customer and driver state behind the app's screens. It calls the server through a
 * Retrofit Api, keeps the profile, cart and pending-order queue in OfflineStore, and keeps a
 * customer sign-out flag in shared preferences. Orders go into the offline queue first.
 * syncPending then registers the customer, checks the session and sends each unflagged order,
 * saving delivered ids and per-order issues. Async results apply only while the token captured at
 * launch is still current, and the syncing flag keeps syncs one at a time and blocks queue edits
 * while one runs.
 */
package com.jalritec.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalritec.app.data.Api
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.CustomerProfileUpdate
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Page
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.app.data.QueuedOrder
import com.jalritec.app.data.Session
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.UUID

class TlenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The coroutine started by the most recent syncPending launch.
     */
    private var syncJob: Job? = null
    val api: Api = Retrofit.Builder()
        .baseUrl("https://app-server.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    private val sessionPreferences = application.getSharedPreferences("jalritec_auth", Context.MODE_PRIVATE)
    private var page = 0
    private val store = OfflineStore(application)

    /**
     * Adds the product to favorites, or removes it if its id is already there. updatingFavorites
     * allows one request at a time; activateCustomerSession resets it when the token changes,
     * which is why finally resets it only for the same token.
     */
    fun toggleFavorite(product: Product) {
        val token = session?.token ?: return
        if (!hasCustomerSession() || updatingFavorites) return
        updatingFavorites = true
        viewModelScope.launch {
            try {
                // Decided inside the coroutine, so it reflects favorites when the request starts.
                val removing = favorites.any { it.id == product.id }
                contactResult {
                    if (removing) api.removeFavorite("Bearer $token", product.id)
                    else api.addFavorite("Bearer $token", product.id)
                }.onSuccess {
                    // Results only apply while the same session is still active.
                    if (session?.token == token) {
                        // Removing drops every entry with that id, while adding puts the product
                        // first in the list.
                        favorites = if (removing) favorites.filterNot { it.id == product.id }
                        else listOf(product) + favorites
                    }
                }.onFailure { error ->
                    if (session?.token == token) {
                        setMessage(
                            (error as? HttpException)?.serverMessage()
                                ?: "No se pudo guardar el favorito. Intenta de nuevo."
                        )
                    }
                }
            } finally {
                if (session?.token == token) updatingFavorites = false
            }
        }
    }

    /**
     * A different token clears favorites and the in-flight flag, so the previous account's state
     * is not carried over. The session is written to the store under the profile's storageKey only
     * when it has an expiry, and runCatching swallows a write failure.
     */
    private fun activateCustomerSession(value: Session) {
        if (session?.token != value.token) {
            favorites = emptyList()
            updatingFavorites = false
        }
        session = value
        if (value.expiresAt != null) customerProfile?.storageKey?.let {
            runCatching { store.writeCustomerSession(it, value) }
        }
    }

    /**
     * Clears the sign-out flag in memory and in preferences. It also clears registrationIssue,
     * which otherwise makes syncPending return at once.
     */
    private fun markCustomerConnected() {
        customerSignedOut = false
        sessionPreferences.edit().putBoolean("customer_signed_out", false).apply()
        registrationIssue = null
    }

    /**
     * Identity-based profiles are updated on the server and then saved offline. Phone-based
     * profiles are rebuilt locally with a device key derived from the phone, then synced as a
     * profile edit.
     */
    fun saveProfile(phone: String?, name: String, address: Point?, referralCode: String? = null) {
        val profile = customerProfile
        if (profile?.identityBased == true) {
            task {
                val signedIn = requireNotNull(session)
                val authorization = "Bearer ${signedIn.token}"
                api.updateCustomerProfile(authorization, CustomerProfileUpdate(name, phone, address))
                // No confirmation is shown if the session changed during the request or the
                // offline write failed.
                if (session?.token != signedIn.token || !saveOffline(
                        offline.copy(profile = profile.copy(name = name, phone = phone, address = address))
                    )
                ) return@task
                setMessage("Datos guardados.")
            }
            return
        }
        // A phone-based profile needs a phone, so a null phone saves nothing.
        phone ?: return
        val deviceKey = customerDeviceKey(phone) ?: return
        // Receipts and preferences are kept only when the phone is unchanged; a new number starts
        // with none.
        val keptReceipts = if (offline.profile?.phone == phone) offline.receipts else emptyList()
        val keptPreferences = if (offline.profile?.phone == phone) offline.preferences else null
        val nextProfile = CustomerProfile(
            phone,
            name,
            address,
            deviceKey,
            "2026-12-07",
            referralCode
        )
        if (!saveOffline(offline.copy(
            profile = nextProfile,
            receipts = keptReceipts,
            preferences = keptPreferences
        ))) return
        // With no session, the following syncPending skips the profile check under the old token
        // and adopts the session returned by registration.
        clearSession()
        markCustomerConnected()
        setMessage("Datos guardados en este teléfono.")
        syncPending(profileEdit = true)
    }

    fun queueOrder(checkout: Checkout) {
        if (!hasCustomerSession()) {
            setMessage("Inicia sesión para continuar con tu pedido.")
            return
        }
        // The queue holds at most 50 orders; further ones are refused until pending ones are dealt
        // with.
        if (offline.queue.size >= 50) {
            setMessage("Revisa los pedidos pendientes antes de guardar otro.")
            return
        }
        // The random id is how discard, revise and sync find this entry.
        val queued = QueuedOrder(UUID.randomUUID().toString(), checkout)
        // Appends the order and empties the cart in one save; the in-memory cart is cleared only
        // if that save succeeds.
        if (!saveOffline(offline.copy(
            queue = offline.queue + queued,
            cart = emptyList()
        ))) return
        setCart(emptyList())
        ShoppingReminders.recordPurchase(getApplication<Application>())
        setMessage("Pedido guardado en el teléfono. Pendiente de recepción.")
        syncPending()
    }

    fun discardPending(id: String) {
        // Queue edits wait until no sync is running, so they do not race the sync's final write of
        // the queue.
        if (syncing) return
        if (offline.queue.none { it.id == id }) return
        if (saveOffline(offline.copy(queue = offline.queue.filterNot { order -> order.id == id }))) {
            setMessage("Pedido pendiente eliminado.")
        }
    }

    fun revisePending(id: String, checkout: Checkout): Boolean {
        if (!hasCustomerSession()) {
            setMessage("Inicia sesión para continuar con tu pedido.")
            return false
        }
        if (syncing) return false
        // Only orders flagged with an issue can be revised. Clearing the issue lets the next sync
        // send them again.
        if (offline.queue.none { order -> order.id == id && order.issue != null }) return false
        val queue = offline.queue.map { order ->
            if (order.id == id) order.copy(checkout = checkout, issue = null) else order
        }
        if (!saveOffline(offline.copy(queue = queue))) return false
        setMessage("Cambios guardados. Pendiente de recepción.")
        syncPending()
        return true
    }

    /**
     * With MANUFACTURER "Acme" and MODEL "X1" the device becomes "Acme X1". A model that already
     * starts with the maker, ignoring case, is kept as it is. The result is trimmed and cut to 100
     * characters.
     */
    private fun customerRegistrationForm(profile: CustomerProfile): JsonObject {
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val named = if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model"
        val withDevice = profile.copy(
            device = named.trim().take(100)
        )
        return Gson().toJsonTree(withDevice).asJsonObject
    }

    fun syncPending(profileEdit: Boolean = false) {
        val profile = customerProfile ?: return
        if (syncing) return
        if (registrationIssue != null) return
        // A session that no longer counts as a customer session is dropped first.
        if (session != null && !hasCustomerSession()) clearSession()
        // With a session in place, nothing runs when every queued order is flagged, including an
        // empty queue, where all is true.
        if (session != null && offline.queue.all { it.issue != null }) return
        syncing = true
        syncJob = viewModelScope.launch {
            try {
                val delivered = mutableListOf<String>()
                val skipped = mutableListOf<Pair<String, String>>()
                // Rules are fetched first; a failure here goes straight to the catch handling
                // below.
                val rules = api.businessRules().menuRules()
                val signedIn = session
                val authorization = signedIn?.let { "Bearer ${it.token}" }
                val activeToken = signedIn?.token
                // The token is checked with a profile update only for edits or sessions with an
                // expiry. A 401 or 403 clears the session and stops the sync; any other failure
                // counts as still active.
                if (signedIn != null
                    && (profileEdit || !signedIn.expiresAt.isNullOrBlank())
                ) {
                    val sessionIsActive = authorization != null && runCatching {
                        api.updateCustomerProfile(
                            authorization,
                            profile.asUpdate()
                        )
                    }.fold(
                        onSuccess = { true },
                        onFailure = { error ->
                            val rejected = error is retrofit2.HttpException
                                    && (error.code() == 401 || error.code() == 403)
                            if (rejected) clearSession()
                            !rejected
                        }
                    )
                    if (!sessionIsActive) return@launch
                }
                // Registration always runs and returns the session to adopt. The result is dropped
                // if the session changed during the call.
                val offlineSynced = api.registerCustomer(customerRegistrationForm(profile))
                if (activeToken != session?.token) return@launch
                activateCustomerSession(offlineSynced)
                val starting = offline
                val startingQueue = starting.queue
                // Walks the queue as read before sending; orders added during the loop wait for
                // the next sync.
                for (order in startingQueue) {
                    if (order.issue != null) continue
                    // Checkouts from client versions below the current minimum are not sent.
                    if (order.checkout.clientVersion < rules.minimumRequired) {
                        skipped += order.id to
                            "Esta versión anterior ya no puede enviar pedidos. Revísalo desde Pedidos."
                        continue
                    }
                    val validationProblem = order.checkout.issues(rules)
                    if (validationProblem != null) {
                        skipped += order.id to validationProblem
                        continue
                    }
                    // On 401 or 403 the session is cleared and the sync stops without saving.
                    // Other 4xx codes except 408 and 429 flag the order with the server message.
                    // 408, 429, 5xx and non-HTTP errors flag it "Sin conexión". For example, 422
                    // gives the server message and 503 gives "Sin conexión".
                    runCatching { api.createOrder(authorization, order.checkout) }
                        .onSuccess { delivered += order.id }
                        .onFailure { error ->
                            val httpProblem = error as? retrofit2.HttpException
                            if (httpProblem != null && (
                                httpProblem.code() == 401 || httpProblem.code() == 403
                            )) {
                                clearSession()
                                return@launch
                            }
                            skipped += if (
                                httpProblem != null
                                && httpProblem.code() != 408
                                && httpProblem.code() != 429
                                && httpProblem.code() < 500
                            ) {
                                order.id to (httpProblem.serverMessage()
                                    ?: "El pedido no puede enviarse. Revísalo desde Pedidos.")
                            } else {
                                order.id to "Sin conexión"
                            }
                        }
                }
                // Re-reads the queue so that orders queued meanwhile survive. Issues are matched
                // by id from skipped, and delivered orders are removed.
                val latest = offline
                if (activeToken != session?.token) return@launch
                val unchanged = latest.queue.map { order ->
                    val issue = skipped.firstOrNull { row -> row.first == order.id }?.second
                    if (issue == null) order else order.copy(issue = issue)
                }
                // The profile is marked synced only when the server's phone equals the local one
                // and this is not an edit. If the server returns no phone, the profile is set to
                // null. earnedBy builds a profile only when none is stored.
                if (!saveOffline(
                    latest.copy(
                        phone = offlineSynced.phone,
                        profile = offlineSynced.phone?.let { phone ->
                            (latest.profile ?: profile.earnedBy(offlineSynced))
                                .copy(
                                    phone = phone,
                                    referralCode = offlineSynced.referralCode,
                                    synced = offlineSynced.phone == profile.phone
                                        && !profileEdit,
                                    identityBased = offlineSynced.identityBased
                                )
                        },
                        queue = unchanged.filter { order -> order.id !in delivered }
                    )
                )) return@launch
                if (!profileEdit && skipped.isEmpty()) setMessage("Teléfono registrado.")
                // Receipts are refreshed quietly only when at least one order went through.
                if (delivered.isNotEmpty()) loadReceipts(silent = true)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it.
                throw error
            } catch (error: Exception) {
                if (error is retrofit2.HttpException
                    && (error.code() == 401 || error.code() == 403)
                ) {
                    clearSession()
                } else if (error is retrofit2.HttpException
                    && error.code() != 408 && error.code() != 429 && error.code() < 500
                ) {
                    // Client errors other than 408 and 429 set registrationIssue, which stops
                    // later syncs until markCustomerConnected clears it.
                    registrationIssue = error.serverMessage()
                        ?: "El teléfono no puede registrarse ahora. Revisa los datos e inténtalo más tarde."
                } else if (!profileEdit) {
                    setMessage("Sin conexión. Se enviará cuando vuelva.")
                }
            } finally {
                // Runs on every exit, including the early returns, so later syncs are not blocked.
                syncing = false
            }
        }
    }

    /**
     * Copies the page's driver flags into state. Only working == false pauses offer alerts, so
     * null leaves them running. The active-order limit defaults to 3. Offers and active orders are
     * merged keeping the first entry per id, so an offer wins over an active order with the same
     * id.
     */
    private fun showDriverOrders(page: Page<DriverOffer>) {
        setDriverWorking(page.working)
        setDriverSearchRadius(page.searchRadius)
        setDriverSharesLocation(page.sharesLocation)
        setDriverLocationReady(page.locationReady)
        DeliveryAlertService.setOffersPaused(
            getApplication<Application>(),
            page.working == false
        )
        setDriverActiveLimit(page.activeOrderLimit ?: 3)
        setDriverOrders(
            (page.data + (page.activeOrders ?: emptyList())).distinctBy { order -> order.id }
        )
    }

}
