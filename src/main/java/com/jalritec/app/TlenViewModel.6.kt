/*
 * Connects the driver and customer order screens to a Retrofit HTTP API. Action methods run their
 * calls inside task blocks, while pollOrderStatuses suspends and returns id-to-status maps. Polls
 * capture the session first and re-check its token and busy after each request, returning null
 * when either changed. Availability changes bump driverAvailabilityVersion so a driver poll
 * started before a toggle is dropped rather than overwriting the newer list.
 */
package com.jalritec.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.jalritec.app.data.Api
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.data.DriverWorking
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TlenViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionPreferences = application.getSharedPreferences("session", Context.MODE_PRIVATE)
    internal val api: Api = Retrofit.Builder().baseUrl("https://jalritec.tlencloud.com/api/v1/")
        .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)

    // Bumped on every availability change so that stale driver order polls are discarded.
    private var driverAvailabilityVersion = 0

    fun refreshDriverOrders() = task {
        val page = api.driverOrders(auth())
        showDriverOrders(page)
    }

    fun setDriverWorking(working: Boolean) = task {
        // Incremented before the request, so any poll already in flight finds a version mismatch.
        driverAvailabilityVersion += 1
        val state = api.setDriverWorking(auth(), DriverWorking(working))
        // Nullable argument selects the state setter instead of this method.
        setDriverWorking(state.working as Boolean?)
        DeliveryAlertService.setOffersPaused(getApplication(), !state.working)
        if (!state.working) {
            DriverLocationService.stop(getApplication())
            // Offers still open to drivers disappear locally at once when going off duty, before
            // the reloaded page arrives.
            driverOrders = driverOrders.filterNot { it.status == "available_driver" }
        }
        val page = api.driverOrders(auth())
        showDriverOrders(page)
    }

    suspend fun pollOrderStatuses(driver: Boolean): Map<String, String>? {
        val captured = session ?: return null
        if (busy) return null
        return try {
            val header = "Bearer ${captured.token}"
            if (driver) {
                val profile = api.driverSession(header)
                // Only the token is compared, so the role update just below does not make later
                // checks treat this poll as stale.
                if (session?.token != captured.token || busy) return null
                if (profile.roles != captured.roles) session = captured.copy(roles = profile.roles)
                if ("driver_approved" !in profile.roles) {
                    DeliveryAlertService.stop(getApplication())
                    driverOrders = emptyList()
                    // An empty map rather than null: the session is still valid but there are no
                    // driver orders to track.
                    return emptyMap()
                }
                val version = driverAvailabilityVersion
                val page = api.driverOrders(header)
                // Example: a toggle during the request moves the version from 3 to 4, and the poll
                // that captured 3 returns null.
                if (session?.token != captured.token || busy || version != driverAvailabilityVersion) return null
                showDriverOrders(page)
                page.data.associate { it.id to it.status }
            } else {
                val loaded = api.orders(header).data
                // Here the whole session is compared, so a changed roles value also discards the
                // result.
                if (session != captured || busy) return null
                setOrders(loaded)
                loaded.associate { it.id to it.status }
            }
        } catch (error: HttpException) {
            // Only an error for the still-current token clears the session; the error is rethrown
            // either way.
            if (session?.token == captured.token && (error.code() == 401 || (driver && error.code() == 403))) {
                clearSession()
                if (driver) setMessage("Tu sesión ya no está activa. Inicia sesión de nuevo.")
            }
            throw error
        }
    }

    fun acceptDriverOrder(id: String, onAccepted: (DriverOffer) -> Unit) = task {
        val accepted = try {
            api.accept(auth(), id)
        } catch (error: HttpException) {
            // A 404 removes only the open offer with this id, leaving an order already taken by
            // this driver.
            if (error.code() == 404) driverOrders = driverOrders.filterNot { it.id == id && it.status == "available_driver" }
            if (error.code() == 409) {
                contactResult { showDriverOrders(api.driverOrders(auth())) }
            }
            throw error
        }
        // distinctBy keeps the first occurrence, so the accepted copy replaces any older entry
        // with the same id.
        driverOrders = (listOf(accepted) + driverOrders).distinctBy { it.id }
        onAccepted(accepted)
        setMessage("Pedido aceptado.")
    }

    fun openDriverShoppingList(id: String) = task {
        val list = api.driverShoppingList(auth(), id)
        setDriverShoppingList(list)
    }

    fun closeDriverShoppingList() = setDriverShoppingList(null)

    fun checkedShoppingItems(list: DriverShoppingList): Set<Long> {
        val key = shoppingChecklistKey(list) ?: return emptySet()
        // Stored values that do not parse as Long are skipped, and a list without a key yields an
        // empty set.
        return sessionPreferences.getStringSet(key, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
    }

}
