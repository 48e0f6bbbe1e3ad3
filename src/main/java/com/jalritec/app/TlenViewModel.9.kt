/*
 * Runs the driver sign-up and activation flow, order lookups, logout and session teardown for the
 * view model. User actions go through task, which refuses to start while another runs, clears the
 * message and resets busy when its coroutine ends. Driver sessions are written to the offline
 * store on the IO dispatcher before being held in memory. Logout marks the customer signed out and
 * cancels syncJob before clearSession wipes customer and driver state, and only then asks the
 * server to revoke the token.
 */
package com.jalritec.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalritec.app.data.Api
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Order
import com.jalritec.app.data.OrderReceipt
import com.jalritec.app.data.Page
import com.jalritec.app.data.Session
import com.jalritec.app.data.StaffRegister
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// This file shows one part of the TlenViewModel class: the driver registration and
// activation flow, customer and order queries, logout, session storage and clearing,
// and the helper that runs a task in the view model scope. The members below are
// declared elsewhere in the class and are used by this part:
//   private var customerSignedOut: Boolean
//   private var orders: List<Order>
//   var session: Session?
//   var busy: Boolean
//   var message: String?
//   fun auth(): String
//   val offline: OfflineState
//   var registrationIssue: String?
//   var driverOrders: List<DriverOffer>
//   private var driverWorking: Boolean?
//   private var driverSearchRadius: Int?
//   private var driverSharesLocation: Boolean
//   private var driverLocationReady: Boolean
//   private var driverShoppingList: DriverShoppingList?
//   private var favorites: List<Product>
//   private var updatingFavorites: Boolean
//   fun showDriverOrders(page: Page<DriverOffer>)
//   fun saveOffline(value: OfflineState): Boolean
class TlenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Held so logout can cancel the sync and wait for it before state is cleared.
     */
    private var syncJob: Job? = null
    val api: Api = Retrofit.Builder().baseUrl("https://shop.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    val sessionPreferences: SharedPreferences
    val store: OfflineStore

    /**
     * The session is kept first, so an unapproved account stays signed in; driver orders are
     * fetched and shown only when roles contain "driver_approved".
     */
    private suspend fun activateDriver(value: Session) {
        keepDriverSession(value)
        if ("driver_approved" !in value.roles) { message = "Cuenta pendiente de aprobación."; return }
        showDriverOrders(api.driverOrders(auth()))
    }
    fun driverRegister(form: StaffRegister) = task {
        // If registration throws, the confirmation message is never set, but task still resets
        // busy.
        keepDriverSession(api.staffRegister(form.copy(termsAcceptedAt = "2026-12-07")))
        message = "Solicitud enviada. Tu cuenta queda pendiente de aprobación."
    }
    /**
     * Passing null clears the budget; the result of saveOffline is ignored.
     */
    fun changeBudget(cents: Long?) { saveOffline(offline.copy(budgetCents = cents)) }
    fun logout() = task {
        // Captured before clearSession nulls session, so revocation can still be sent afterwards.
        val token = session?.let { "Bearer ${it.token}" }
        customerSignedOut = true; sessionPreferences.edit().putBoolean("customer_signed_out", true).apply()
        // cancelAndJoin waits until the sync has stopped, so it cannot write into state that is
        // being cleared; a failing removal is swallowed.
        syncJob?.cancelAndJoin(); registrationIssue = null; runCatching { store.removeCustomerSession() }
        // removeStored is false because the stored customer session was removed just above.
        clearSession(removeStored = false); message = "Sesión cerrada en este teléfono."
        if (token == null) return@task
        // Network errors are ignored; a 401 means the token is already invalid, so only other HTTP
        // codes change the message.
        try { api.logout(token) }
        catch (_: IOException) { }
        catch (error: HttpException) {
            if (error.code() != 401) message = "Sesión cerrada en este teléfono. El servidor no confirmó la revocación."
        }
    }
    /**
     * Unlike orderDetails, failures propagate to the caller.
     */
    suspend fun customerOrders(group: String, page: Int): Page<Order> = api.orders(auth(), group, page)
    suspend fun orderDetails(id: String): OrderReceipt? {
        // Null means no session, a network error or an HTTP error alike.
        val active = session?.token ?: return null
        return try { api.order("Bearer $active", id) } catch (_: IOException) { null } catch (_: HttpException) { null }
    }
    private suspend fun keepDriverSession(value: Session) {
        // A storage error becomes a failed Result instead of throwing, and session is set either
        // way.
        val kept = withContext(Dispatchers.IO) { runCatching { store.writeDriverSession(value) } }
        session = value
        if (kept.isFailure) message = "La sesión está activa, pero el teléfono no pudo guardarla."
    }

    /**
     * Resets every per-account field to its signed-out value and stops alerts and reminders; by
     * default it also deletes the stored customer session, ignoring failures.
     */
    private fun clearSession(removeStored: Boolean = true) {
        DeliveryAlertService.stop(getApplication())
        ShoppingReminders.setSignedIn(getApplication(), false)
        session = null; favorites = emptyList(); updatingFavorites = false
        orders = emptyList(); driverOrders = emptyList()
        driverWorking = null; driverSearchRadius = null; driverLocationReady = false
        driverSharesLocation = false; driverShoppingList = null
        if (removeStored) runCatching { store.removeCustomerSession() }
    }

    private fun task(block: suspend () -> Unit) {
        // A second call while one runs is dropped, not queued.
        if (busy) return
        busy = true; message = null
        // finally resets busy even when block throws or is cancelled.
        viewModelScope.launch { try { block() } finally { busy = false } }
    }
}
