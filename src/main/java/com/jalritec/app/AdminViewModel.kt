/*
 * Drives an admin console against a shop backend through AdminApi: it signs staff in, loads each
 * dashboard section page by page, and runs approvals, product edits, payment releases, notes and
 * settings changes. User actions go through run, which allows one action at a time using busy,
 * turns failures into a notice message, and wipes all state on a 401 or 403. Both actions and load
 * use fetch to reload lists, and fetch records the page it reached. pollOrderStatuses is a
 * separate background path that never sets busy but yields to it, checking session and busy again
 * after every network call.
 */
package com.jalritec.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalritec.app.data.AdminApi
import com.jalritec.app.data.AdminBusiness
import com.jalritec.app.data.AdminCommissions
import com.jalritec.app.data.AdminDetailedOrder
import com.jalritec.app.data.AdminDirectoryAccount
import com.jalritec.app.data.AdminDriver
import com.jalritec.app.data.AdminDriverLocation
import com.jalritec.app.data.AdminMembership
import com.jalritec.app.data.AdminNoteInput
import com.jalritec.app.data.AdminOrder
import com.jalritec.app.data.AdminOrderDetail
import com.jalritec.app.data.AdminOverview
import com.jalritec.app.data.AdminPayment
import com.jalritec.app.data.AdminProduct
import com.jalritec.app.data.AdminProductForm
import com.jalritec.app.data.AdminPurchaseStore
import com.jalritec.app.data.AdminSettings
import com.jalritec.app.data.AdminSettingsForm
import com.jalritec.app.data.AdminStats
import com.jalritec.app.data.AdminSummary
import com.jalritec.app.data.Approval
import com.jalritec.app.data.CategoryOption
import com.jalritec.app.data.PaymentReference
import com.jalritec.app.data.Session
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.StaffPassword
import java.io.IOException
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * State lives in Compose snapshot properties with private setters, so screens read them and
 * recompose while only the methods below write them.
 */
class AdminViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = Retrofit.Builder()
        .baseUrl(com.jalritec.app.data.apiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(AdminApi::class.java)

    /**
     * The last id-to-status map of the first order page seen by polling; it stays null until a
     * poll completes and is reset by clear.
     */
    private var orderSnapshot: Map<String, String>? = null
    private var session: Session? = null
    /**
     * A single page counter shared by every section, set only after a fetch succeeds, so a failed
     * load leaves it unchanged.
     */
    private var page = 1

    var connected by mutableStateOf(false); private set
    var busy by mutableStateOf(false); internal set
    var notice by mutableStateOf<String?>(null); internal set
    var stats by mutableStateOf<AdminStats?>(null); private set
    var summary by mutableStateOf<AdminSummary?>(null); private set
    var overview by mutableStateOf<AdminOverview?>(null); private set
    var orderMode by mutableStateOf<String?>(null); private set
    var payments by mutableStateOf<List<AdminPayment>>(emptyList()); private set
    var users by mutableStateOf<List<AdminDirectoryAccount>>(emptyList()); private set
    var memberships by mutableStateOf<List<AdminDirectoryAccount>>(emptyList()); private set
    var paymentFilter by mutableStateOf("pending"); private set
    var userQuery by mutableStateOf<String?>(null); private set
    var purchaseStores by mutableStateOf<List<AdminPurchaseStore>>(emptyList()); private set
    var products by mutableStateOf<List<AdminProduct>>(emptyList()); private set
    var categories by mutableStateOf<List<CategoryOption>>(emptyList()); private set
    var businesses by mutableStateOf<List<AdminBusiness>>(emptyList()); private set
    var drivers by mutableStateOf<List<AdminDriver>>(emptyList()); private set
    var orders by mutableStateOf<List<AdminOrder>>(emptyList()); private set
    var orderDetail by mutableStateOf<AdminOrderDetail?>(null); private set
    var settings by mutableStateOf<AdminSettings?>(null); private set
    var commissions by mutableStateOf<AdminCommissions?>(null); private set
    /**
     * Tells whether the section fetched last has another page; Home, Commissions and Settings
     * always set it to false.
     */
    var next by mutableStateOf(false); private set

    /**
     * All three dashboard calls must succeed before anything is assigned, so a failure part way
     * through leaves session null and connected false.
     */
    fun login(form: StaffLogin) = run {
        val signed = api.staffLogin(form)
        if ("admin" !in signed.roles) { notice = "Esta aplicación necesita una cuenta de administrador."; return@run }
        val dashboard = api.overview("Bearer ${signed.token}")
        val operationSummary = api.summary("Bearer ${signed.token}")
        val overviewReport = api.dashboardOverview("Bearer ${signed.token}")
        session = signed; stats = dashboard; summary = operationSummary; overview = overviewReport; connected = true
    }

    fun logout() = run {
        // The header is built before clear because clear nulls session and auth would then fail;
        // local state is wiped even when the server call fails.
        val authorization = auth()
        clear()
        try { api.logout(authorization) } catch (_: IOException) { notice = "Sesión cerrada en este teléfono." }
    }

    // Background refresh: returns the id -> status map of the first order page, or null when skipped.
    internal suspend fun pollOrderStatuses(section: AdminSection): Map<String, String>? {
        // Returns null without a network call when signed out or while a user action is running,
        // so polling never races a foreground fetch.
        val active = session ?: return null
        if (busy) return null
        try {
            val authorization = "Bearer ${active.token}"
            val latest = api.orders(authorization, 1)
            // Each suspension can outlast a logout, a new login or a started action, so comparing
            // session by identity and checking busy discards results that belong to another state.
            if (session != active || busy) return null
            val current = latest.data.associate { it.id to it.status }
            // Unchanged statuses skip every section refresh; orderSnapshot is written only at the
            // end, so an early return makes the next poll compare against the older map and try
            // again.
            if (current == orderSnapshot) return current
            if (section == AdminSection.Orders) {
                // The unfiltered first page is reused when no mode is set; otherwise the page is
                // requested again with the filter so the list matches what fetch shows.
                val fresh = if (orderMode == null) latest else api.orders(authorization, 1, orderMode)
                if (session != active || busy) return null
                val ids = fresh.data.map { it.id }.toSet()
                // The first page is replaced, the rest already loaded is kept.
                orders = fresh.data + orders.drop(25).filterNot { it.id in ids }
                // Only page 1 owns next here; once more pages are loaded, next belongs to the last
                // page fetched.
                if (this.page == 1) next = fresh.next != null
            }
            if (section == AdminSection.Payments) {
                val result = api.payments(authorization, paymentFilter, 1)
                if (session != active || busy) return null
                val ids = result.data.map { it.id }.toSet()
                // This works the same way as the order merge above, but keeps the first 20 entries
                // as the first page, e.g. 45 loaded payments keep entries 21 to 45 that are not in
                // the fresh page.
                payments = result.data + payments.drop(20).filterNot { it.id in ids }
                if (this.page == 1) next = result.next != null
            }
            if (section == AdminSection.Home) {
                val recent = api.summary(authorization)
                val month = api.dashboardOverview(authorization)
                if (session != active || busy) return null
                summary = recent; overview = month
            }
            val open: AdminDetailedOrder? = orderDetail?.order
            if (open != null) {
                val status = current[open.id]
                // The detail is refetched only when its order appears on the first page with a new
                // status, and it is assigned only if the same order is still open.
                if (status != null && status != open.status) {
                    val detail = api.order(authorization, open.id)
                    if (session != active || busy) return null
                    if (orderDetail?.order?.id == open.id) orderDetail = detail
                }
            }
            orderSnapshot = current
            return current
        } catch (error: HttpException) {
            // Auth failures clear state only for the session that made the request, and the error
            // is rethrown so the caller decides how to report it.
            if (session == active && error.code() in listOf(401, 403)) clear()
            throw error
        }
    }

    internal fun load(section: AdminSection, more: Boolean = false) = run {
        // A failed load does not advance page, so asking for more again requests the same page.
        fetch(section, if (more) page + 1 else 1)
    }

    fun filterPayments(status: String) = run {
        paymentFilter = status
        // The list is emptied first so rows from the previous filter are not shown while page 1
        // loads.
        payments = emptyList()
        fetch(AdminSection.Payments, 1)
    }

    fun filterOrders(mode: String?) = run {
        orderMode = mode
        orders = emptyList()
        fetch(AdminSection.Orders, 1)
    }

    fun searchUsers(query: String) = run {
        val trimmed = query.trim()
        // A blank or whitespace-only query is stored as null rather than an empty string.
        userQuery = trimmed.ifBlank { null }
        fetch(AdminSection.Users, 1)
    }

    internal fun saveMembership(section: AdminSection, id: Long, form: AdminMembership, completed: () -> Unit) = run {
        api.saveMembership(auth(), id, form)
        // The callback runs as soon as the save succeeds, before the refreshes, so it has already
        // run even if the reload below fails.
        completed()
        fetch(section, 1)
        summary = api.summary(auth())
        notice = "Membresía guardada."
    }

    fun saveProduct(existing: AdminProduct?, form: AdminProductForm, picture: Uri?, cropped: ByteArray?, completed: () -> Unit) = run {
        // Cropped bytes take precedence over the picture Uri; with neither, the product is saved
        // without a photo.
        saveProduct(cropped, picture, existing, form, completed)
    }

    fun business(id: Long, approved: Boolean) = run { api.business(auth(), id, Approval(approved)); fetch(AdminSection.Businesses, 1) }
    fun driver(id: Long, approved: Boolean) = run { api.driver(auth(), id, Approval(approved)); fetch(AdminSection.Drivers, 1) }
    fun changeStaffPassword(account: Long, business: Long?, change: StaffPassword, completed: () -> Unit) = run {
        changeStaffPassword(business, account, change, completed)
    }

    fun release(id: String, reference: String) = run {
        api.release(auth(), id, PaymentReference(reference))
        fetch(AdminSection.Orders, 1)
        // commissions stays null until the Commissions section is fetched again.
        commissions = null
        notice = "Pedido liberado."
    }

    /**
     * This is called outside run, so it neither sets busy nor catches errors; failures, including
     * a missing session in auth, reach the caller.
     */
    suspend fun driverLocation(id: Long): AdminDriverLocation = api.driverLocation(auth(), id)

    fun openOrder(id: String) = run { orderDetail = api.order(auth(), id) }
    fun closeOrder() { orderDetail = null }
    fun addOrderNote(id: String, text: String, saved: () -> Unit) = run {
        api.note(auth(), id, AdminNoteInput(text))
        // After the note is saved the whole detail is fetched again.
        orderDetail = api.order(auth(), id)
        saved()
        notice = "Nota interna guardada."
    }

    fun confirmPayment(id: String, reference: String) = run {
        api.release(auth(), id, PaymentReference(reference))
        // The payment is removed locally first, so it stays hidden even if the refetch that
        // follows fails.
        payments = payments.filterNot { it.id == id }
        fetch(AdminSection.Payments, 1)
        summary = api.summary(auth())
        notice = "Pago confirmado y pedido liberado."
    }

    fun saveSettings(form: AdminSettingsForm) = run {
        // The server's returned settings replace the local copy instead of the submitted form.
        settings = api.saveSettings(auth(), form)
        notice = "Configuración guardada para cotizaciones nuevas."
    }

    /**
     * Page 1 replaces a list, and later pages append to it and drop repeated ids, e.g. loaded ids
     * [a, b] plus page 2 [b, c] give [a, b, c].
     */
    internal suspend fun fetch(section: AdminSection, requested: Int) {
        when (section) {
            AdminSection.Home -> {
                stats = api.overview(auth())
                summary = api.summary(auth())
                overview = api.dashboardOverview(auth())
                next = false
            }
            AdminSection.Payments -> {
                val result = api.payments(auth(), paymentFilter, requested)
                payments = if (requested == 1) result.data else (payments + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Users -> {
                val result = api.users(auth(), userQuery.orEmpty(), requested)
                users = if (requested == 1) result.data else (users + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Memberships -> {
                val result = api.memberships(auth(), requested)
                memberships = if (requested == 1) result.data else (memberships + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Products -> {
                // Categories load once without a token and are kept until clear, while purchase
                // stores are reloaded with every first page.
                if (categories.isEmpty()) categories = api.categories()
                if (requested == 1) purchaseStores = api.purchaseStores(auth())
                val result = api.products(auth(), requested)
                products = if (requested == 1) result.data else (products + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Businesses -> {
                val result = api.businesses(auth(), requested)
                businesses = if (requested == 1) result.data else (businesses + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Drivers -> {
                val result = api.drivers(auth(), requested)
                drivers = if (requested == 1) result.data else (drivers + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Orders -> {
                val result = api.orders(auth(), requested, orderMode)
                orders = if (requested == 1) result.data else (orders + result.data).distinctBy { it.id }; next = result.next != null
            }
            AdminSection.Commissions -> { commissions = api.commissions(auth()); next = false }
            AdminSection.Settings -> { settings = api.settings(auth()); next = false }
        }
        // This is reached only if every call for the section returned, so page always matches the
        // data last shown.
        page = requested
    }

    private fun run(block: suspend () -> Unit) {
        // An action started while another runs is dropped without any notice.
        if (busy) return
        // Any earlier message is cleared when a new action starts, so notice reflects only the
        // latest action.
        busy = true; notice = null
        viewModelScope.launch {
            try { block() }
            catch (error: IOException) { notice = error.message ?: "Sin conexión con el servidor." }
            catch (error: HttpException) {
                // A rejected token wipes every section, and the status code is still shown as the
                // notice.
                if (error.code() in listOf(401, 403)) clear()
                notice = "El servidor respondió con estado ${error.code()}."
            } catch (error: RuntimeException) {
                notice = error.message ?: "Algo interrumpió la acción administrativa."
            }
            finally { busy = false }
        }
    }

    internal fun clear() {
        // paymentFilter returns to its initial value, while page, next, busy and notice are left
        // as they are.
        connected = false; session = null; stats = null; summary = null; overview = null; orderMode = null; orderSnapshot = null; payments = emptyList(); users = emptyList(); memberships = emptyList(); userQuery = null; paymentFilter = "pending"; categories = emptyList(); products = emptyList(); businesses = emptyList(); drivers = emptyList(); orders = emptyList(); orderDetail = null; settings = null; commissions = null
    }

    /**
     * requireNotNull throws IllegalArgumentException when no one is signed in.
     */
    internal fun auth(): String = "Bearer ${requireNotNull(session).token}"
}
