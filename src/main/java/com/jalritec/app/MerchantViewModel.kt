/*
 * Holds the merchant screens' state as Compose-observable properties and updates it through one
 * Retrofit client. Every sign-in path ends in attach, which stores the session, loads the business
 * list and opens the business when there is only one. open then resets every per-business list and
 * page counter. User actions go through run, which allows one action at a time through busy,
 * clears message, and turns HTTP and network failures into Spanish text. Most calls take the token
 * from key and the business from id, so they need a session and an open dashboard.
 */
package com.jalritec.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.jalritec.app.data.Business
import com.jalritec.app.data.BusinessGalleryPhoto
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.MerchantApi
import com.jalritec.app.data.MerchantCourier
import com.jalritec.app.data.MerchantCourierAssignment
import com.jalritec.app.data.MerchantCourierForm
import com.jalritec.app.data.MerchantDashboard
import com.jalritec.app.data.MerchantOrder
import com.jalritec.app.data.MerchantProduct
import com.jalritec.app.data.MerchantProductForm
import com.jalritec.app.data.MerchantRate
import com.jalritec.app.data.MerchantStatus
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.Point
import com.jalritec.app.data.PrivateBusinessCustomers
import com.jalritec.app.data.PrivateCustomerStatus
import com.jalritec.app.data.PrivateInvitation
import com.jalritec.app.data.PrivateInvitationRequest
import com.jalritec.app.data.PrivateTransferReference
import com.jalritec.app.data.Review
import com.jalritec.app.data.Session
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.StaffRegister
import com.jalritec.app.data.StockChange
import com.jalritec.app.data.catalogUpload
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MerchantViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Built once per view model, with Gson mapping JSON bodies to the data classes; each call
     * passes its Authorization header explicitly.
     */
    private val api = Retrofit.Builder()
        .baseUrl(com.jalritec.app.data.apiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(MerchantApi::class.java)

    /**
     * Null means signed out; clear sets it back to null, after which key throws.
     */
    var session by mutableStateOf<Session?>(null); private set
    var businesses by mutableStateOf<List<Business>>(emptyList()); private set
    var dashboard by mutableStateOf<MerchantDashboard?>(null); private set
    var products by mutableStateOf<List<MerchantProduct>>(emptyList()); private set
    var gallery by mutableStateOf<List<BusinessGalleryPhoto>>(emptyList()); private set
    var orders by mutableStateOf<List<MerchantOrder>>(emptyList()); private set
    var couriers by mutableStateOf<List<MerchantCourier>>(emptyList()); private set
    var nextProducts by mutableStateOf(false); private set
    var nextOrders by mutableStateOf(false); private set
    /**
     * Set by run; while it is true, run ignores new actions and pollOrderStatuses skips its read,
     * so a background refresh cannot race a user action.
     */
    var busy by mutableStateOf(false); internal set
    /**
     * run resets this to null at the start of each action; it is publicly writable so the screen
     * can dismiss it.
     */
    var message by mutableStateOf<String?>(null)
    /**
     * A null session or null roles gives false, so couriers load only for sessions whose roles
     * include merchant.
     */
    val canManageCouriers get() = session?.roles?.contains("merchant") == true
    /**
     * Maps each first-page order id to its status, as of the last poll that reloaded the
     * dashboard; null makes the next poll reload.
     */
    private var orderStatuses: Map<String, String>? = null
    private var productPage = 1
    private var orderPage = 1

    /**
     * requireNotNull throws IllegalArgumentException when signed out, so every caller requires a
     * session.
     */
    private fun key() = "Bearer ${requireNotNull(session).token}"

    /**
     * These suspend calls run outside run: they never touch busy or message, and their errors
     * reach the caller.
     */
    suspend fun rating(id: String): OrderRating = requireNotNull(api.rating(key(), id, "merchant"))

    suspend fun rating(id: String, review: Review): OrderRating = api.rating(key(), id, "merchant", review)

    /**
     * Id of the open business; throws when no dashboard is loaded, for example after clear or
     * before a business is chosen.
     */
    private fun id() = requireNotNull(dashboard).business.id

    fun signIn(form: StaffLogin) = run { attach(api.staffLogin(form)) }

    /**
     * Sets mode to merchant on a copy, so the caller's credential object is unchanged.
     */
    fun googleLogin(credential: GoogleCredential) = run { attach(api.googleStaffLogin(credential.copy(mode = "merchant"))) }

    suspend fun googleChallenge() = api.googleChallenge().nonce

    suspend fun googleLinkStatus(token: String?) = api.googleLinkStatus("Bearer $token").linked

    /**
     * The token is captured before the suspend call, so googleLinked is not written onto a session
     * that was replaced or cleared in the meantime.
     */
    fun linkGoogle(credential: GoogleCredential) = run {
        val token = session?.token
        api.googleLink(key(), credential)
        if (session?.token == token) session = session?.copy(googleLinked = true)
        message = "Cuenta de Google vinculada."
    }

    /**
     * Registration also attaches the returned session, so the new staff account is signed in at
     * once.
     */
    fun register(form: StaffRegister) = run {
        attach(api.staffRegister(form.copy(terms = USE_TERMS_VERSION)))
        message = "Solicitud enviada. El negocio queda pendiente de aprobación."
    }

    fun demo() = run { attach(api.demo()) }

    fun select(id: Long) = run { open(id) }

    fun refresh() = run { refreshDashboard() }

    /**
     * session must be set first because key reads it. With several businesses nothing opens until
     * select is called; with none, businesses stays empty.
     */
    private suspend fun attach(value: Session) {
        session = value
        businesses = api.businesses(key())
        if (businesses.size == 1) open(businesses.single().id)
    }

    /**
     * Only the dashboard is fetched; the other lists are emptied and each tab reloads its own. A
     * null orderStatuses makes the next poll reload the dashboard once.
     */
    private suspend fun open(id: Long) {
        dashboard = api.dashboard(key(), id)
        products = emptyList()
        gallery = emptyList()
        orders = emptyList()
        couriers = emptyList()
        orderStatuses = null
        orderPage = 1
        productPage = 1
        nextProducts = false
        nextOrders = false
    }
    /**
     * With more true it asks for productPage + 1 (page 3 after 2); otherwise it starts over at
     * page 1, which replaces the list.
     */
    fun refreshProducts(more: Boolean = false) = run { fetchProducts(if (more) productPage + 1 else 1) }
    /**
     * Couriers reload only on a fresh first-page load, not on load-more.
     */
    fun refreshOrders(more: Boolean = false) = run {
        fetchOrders(if (more) orderPage + 1 else 1)
        if (!more && canManageCouriers) couriers = api.couriers(key(), id())
    }
    fun refreshCouriers() = run {
        couriers = api.couriers(key(), id())
    }
    /**
     * business is the id the editor opened with, so a business switch stops the save. A null
     * courier creates one, otherwise that courier is updated. done runs only after both calls
     * succeed.
     */
    fun saveCourier(business: Long, courier: Long?, form: MerchantCourierForm, done: () -> Unit) = run {
        if (!matchesBusiness(business)) return@run
        if (courier == null) api.createCourier(key(), business, form)
        else api.updateCourier(key(), business, courier, form)
        couriers = api.couriers(key(), business)
        done()
        message = "Repartidor guardado."
    }
    fun assignCourier(business: Long, order: String, courier: Long?, done: () -> Unit) = run {
        if (!matchesBusiness(business)) return@run
        api.assignCourier(key(), business, order, MerchantCourierAssignment(courier))
        // The name is looked up in the loaded couriers; a null courier, or one not in the list,
        // leaves a null name.
        val name = couriers.firstOrNull { courier != null && it.id == courier }?.name
        orders = orders.map { if (it.id == order) it.copy(courierId = courier, courierName = name) else it }
        done()
        message = if (courier == null) "Asignación retirada." else "Repartidor asignado."
    }
    /**
     * Returns the first page's id-to-status map, or null when signed out, when no business is open
     * or while an action runs. It bypasses run, so it never sets busy, and its errors go to the
     * caller.
     */
    suspend fun pollOrderStatuses(): Map<String, String>? {
        val active = session ?: return null
        val business = dashboard?.business?.id ?: return null
        if (busy) return null
        try {
            // The token comes from the captured session rather than key, so a logout during the
            // call cannot make it throw.
            val auth = "Bearer ${active.token}"
            val page = api.orders(auth, business, 1)
            val fresh = page.data
            // A profile, product or status action can finish while this
            // background first-page read is in flight.  Re-check immediately
            // after the suspension so an old first page cannot undo fresh data.
            if (session != active) return null
            if (dashboard?.business?.id != business || busy) return null
            val freshIds = fresh.map(MerchantOrder::id).toSet()
            // The fresh page replaces the head of the list. With 30 fresh and 50 held orders, held
            // orders 31 to 50 are kept, minus any id now in the fresh page.
            orders = fresh + orders.drop(30).filterNot { it.id in freshIds }
            // Updated only when no later page is loaded, because otherwise the flag describes the
            // last loaded page.
            if (orderPage == 1) nextOrders = page.next != null
            // IDs repeat while their status changes, so they cannot detect a
            // changed page.  Only the first order page is read here.
            val statuses = fresh.associate { it.id to it.status }
            // Equal maps mean no status changed, so the dashboard call is skipped; the first poll
            // after open always reloads because orderStatuses is null.
            if (orderStatuses == statuses) return statuses
            // Statuses changed: reload the dashboard metrics.
            val fullDashboard = api.dashboard(auth, business)
            // Same guard repeated after the second suspension; if it fails, orderStatuses stays as
            // it was and the next poll reloads again.
            if (session == active && dashboard?.business?.id == business && !busy) {
                dashboard = fullDashboard
                orderStatuses = statuses
            }
            return statuses
        } catch (error: HttpException) {
            // These codes mean the session can no longer read the business, so state is cleared,
            // but only if the poll's session is still current; the error is rethrown either way.
            if (session == active && error.code() in listOf(401, 403, 404)) clear()
            throw error
        }
    }

    fun saveProduct(business: Long, current: MerchantProduct?, form: MerchantProductForm, picture: Uri?, done: () -> Unit) = run {
        if (!matchesBusiness(business)) return@run
        // A picture that readPhoto returns null for stops the save before any request; no picture
        // leaves upload null.
        val upload = if (picture == null) null else readPhoto(picture) ?: return@run
        val saved = current?.let { api.updateProduct(key(), business, it.id, form) } ?: api.createProduct(key(), business, form)
        // The product is saved; close the editor before the optional photo upload.
        done()
        // Any photo failure except cancellation becomes true, so the saved product stands and the
        // user is told to retry the photo; cancellation is rethrown so the coroutine can stop.
        val photoFailed = upload?.let {
            try {
                api.productPhoto(key(), business, saved.id, it)
                false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                true
            }
        } == true
        if (photoFailed) {
            fetchProducts(1)
            message = "El producto se guardó. Vuelve a editarlo para subir la foto."
            return@run
        }
        fetchProducts(1)
        refreshDashboard()
        message = "Producto guardado."
    }
    /**
     * The new URL goes into both the dashboard copy and the matching business entry, so the header
     * and the picker agree without a reload. The bytes are always sent as a PNG part named photo.
     */
    fun saveBrandPhoto(business: Long, bytes: ByteArray, profile: Boolean) = run {
        if (!matchesBusiness(business)) return@run
        val part = MultipartBody.Part.createFormData("photo", "foto.png", bytes.toRequestBody("image/png".toMediaType()))
        val uploaded = if (profile) api.profilePhoto(key(), business, part) else api.cover(key(), business, part)
        fun Business.update() = if (profile) copy(profileImageUrl = uploaded.imageUrl) else copy(imageUrl = uploaded.imageUrl)
        dashboard = dashboard?.let { it.copy(business = it.business.update()) }
        businesses = businesses.map { if (it.id == business) it.update() else it }
        message = if (profile) "Foto de perfil actualizada." else "Portada actualizada."
    }
    fun refreshGallery() = run { gallery = api.gallery(key(), id()) }
    fun addGalleryPhotos(business: Long, uris: List<Uri>) = run {
        if (!matchesBusiness(business)) return@run
        // Capacity comes from the loaded gallery: with 17 photos, 3 slots remain, so only the
        // first 3 URIs are tried.
        val remaining = 20 - gallery.size
        if (remaining <= 0) { message = "La galería admite hasta 20 fotos."; return@run }
        var uploaded = 0
        // Uploads run one at a time and the gallery grows after each, so photos uploaded before an
        // HttpException stay.
        uris.take(remaining).forEach { uri ->
            readPhoto(uri)?.let { part ->
                gallery = gallery + api.addGalleryPhoto(key(), business, part)
                uploaded++
            }
        }
        // The counts match only when every given URI was uploaded; 5 URIs with 3 free slots gives
        // 3 of 5 and the limit message.
        message = if (uploaded == uris.size) "${gallery.size} de 20 fotos en la galería."
        else "Se agregaron $uploaded fotos. La galería admite 20 archivos JPG, PNG o WebP de hasta 4 MB."
    }
    fun removeGalleryPhoto(business: Long, photo: BusinessGalleryPhoto) = run {
        if (!matchesBusiness(business)) return@run
        api.removeGalleryPhoto(key(), business, photo.id)
        gallery = gallery.filterNot { it.id == photo.id }
        message = "Foto retirada de la galería."
    }
    /**
     * Also false when no dashboard is open.
     */
    private fun matchesBusiness(business: Long): Boolean {
        if (dashboard?.business?.id == business) return true
        message = "Cambiaste de negocio. Vuelve a abrir el editor."
        return false
    }
    /**
     * When catalogUpload returns null, this shows the format and size message and the caller skips
     * the file.
     */
    private suspend fun readPhoto(uri: Uri): MultipartBody.Part? {
        val photo = catalogUpload(getApplication<Application>().contentResolver, uri)
        if (photo == null) message = "Elige una foto JPG, PNG o WebP de hasta 4 MB."
        return photo
    }

    /**
     * Sends a signed change such as -2 and swaps in the product the server returns, so the shown
     * stock is the server's figure.
     */
    fun adjust(product: MerchantProduct, delta: Int) = run {
        val updated = api.stock(key(), id(), product.id, StockChange(delta))
        products = products.map { if (it.id == updated.id) updated else it }
        message = "Existencias actualizadas."
    }

    suspend fun privateCustomers(business: Long, page: Int): PrivateBusinessCustomers =
        api.privateCustomers(key(), business, page)
    suspend fun privateInvite(business: Long, days: Int, approval: Boolean): PrivateInvitation =
        api.privateInvite(key(), business, PrivateInvitationRequest(days, approval))
    suspend fun setPrivateCustomer(business: Long, customer: Long, status: String) {
        api.privateCustomer(key(), business, customer, PrivateCustomerStatus(status))
    }
    fun savePurchaseLocation(point: Point) = run {
        api.purchaseLocation(key(), id(), point)
        refreshDashboard()
        message = "Ubicación de compra guardada."
    }
    fun saveRate(amount: Long, offersFiscalReceipt: Boolean) = run {
        api.delivery(
            key(),
            id(),
            MerchantRate(amount, offersFiscalReceipt),
        )
        refreshDashboard(); message = "Tarifa y comprobantes guardados."
    }
    /**
     * Reloads the dashboard and starts the orders over at page 1, with orderPage and nextOrders to
     * match, and finished runs only when every call succeeds.
     */
    fun confirmPrivateTransfer(order: MerchantOrder, reference: String, finished: () -> Unit) = run {
        api.confirmPrivateTransfer(key(), id(), order.id, PrivateTransferReference(reference))
        refreshDashboard()
        fetchOrders(1)
        message = "Transferencia confirmada."
        finished()
    }

    fun changeOrder(order: MerchantOrder, next: String) = run {
        // The second value is true only when a cash-on-delivery order moves to delivered.
        val updated = api.order(key(), id(), order.id, MerchantStatus(next, next == "delivered" && order.paymentMethod == "cash_on_delivery"))
        orders = orders.map { if (it.id == updated.id) updated else it }
        refreshDashboard()
    }

    /**
     * Local state is cleared before the server call, so this phone signs out even when the request
     * fails; an IOException only sets a notice.
     */
    fun logout() = run {
        // Read the bearer token before clear() so the logout request stays authorized.
        val token = key()
        clear()
        try {
            api.logout(token)
        } catch (e: IOException) {
            message = "Sesión cerrada en este teléfono."
        }
    }

    private suspend fun refreshDashboard() { dashboard = api.dashboard(key(), id()) }
    private suspend fun fetchProducts(page: Int) {
        val response = api.products(key(), id(), page)
        // Later pages are appended and distinctBy keeps the first copy of each id, so an item that
        // shifted across pages appears once.
        products = if (page == 1) response.data else (products + response.data).distinctBy { it.id }
        productPage = page
        nextProducts = response.next != null
    }
    private suspend fun fetchOrders(page: Int) {
        val response = api.orders(key(), id(), page)
        orders = if (page == 1) response.data else (orders + response.data).distinctBy { it.id }
        orderPage = page
        nextOrders = response.next != null
    }
    /**
     * Leaves the page counters, load-more flags and busy as they are; open resets the counters for
     * the next business.
     */
    internal fun clear() {
        session = null; dashboard = null; businesses = emptyList(); products = emptyList()
        gallery = emptyList()
        orders = emptyList(); couriers = emptyList(); orderStatuses = null
    }
    /**
     * A call made while busy is dropped, not queued. The finally block resets busy after success,
     * a handled error or cancellation.
     */
    private fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true; message = null
        viewModelScope.launch {
            try { block() } catch (e: HttpException) {
                // The error body is read as JSON whose errors map holds lists of texts; the first
                // text of the flattened lists becomes the message, and any parse failure gives
                // null.
                val response = e.response()?.errorBody()?.string().orEmpty()
                val validationMessage = try {
                    val errors = Gson().fromJson(response, ApiValidationError::class.java).errors
                    if (errors?.isEmpty() == false) errors.values.flatten().firstOrNull()
                    else null
                } catch (parseError: Exception) { null }
                // A 403 with several businesses gets the business-switch text when the error body
                // names the missing product and a loaded order is out for delivery or cash on
                // delivery; otherwise it gets the validation text or a permission text.
                message = if (e.code() == 403 && businesses.size > 1) {
                    val missing = "Requiere un producto disponible"
                    val hasDeliveryOrder = orders.any { it.status == "out_for_delivery" || it.paymentMethod == "cash_on_delivery" }
                    if (response.contains(missing) && hasDeliveryOrder) "Escaneaste la huella de otro negocio. Selecciona ese negocio y entrega el pedido desde esa opción."
                    else validationMessage ?: "No tienes permiso para esta acción."
                } else validationMessage ?: if (e.code() == 401) "Tu sesión ha caducado. Vuelve a entrar."
                    else "No pudimos completar la solicitud."
                // The session is cleared only after the message is built, because the 403 branch
                // reads businesses and orders.
                if (e.code() == 401) clear()
            } catch (e: IOException) {
                message = "Sin conexión a internet."
            } finally {
                busy = false
            }
        }
    }
}
