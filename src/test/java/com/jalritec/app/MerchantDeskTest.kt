/*
 * Exercises MerchantViewModel directly, without any screen, against a Backend started for each
 * test from the seed JSON and published through the API system property. View model actions return
 * at once and report through busy, message and their lists, so every action is followed by settle,
 * which pumps Robolectric's main looper until busy clears or fails after about 1000 rounds.
 * Orders, invitation joins and payments from the customer side go straight to the backend over
 * HTTP, or into its in-memory state, and the view model is then made to see them. Each test signs
 * in as the owner of business 12 first, except the registration test.
 */
package com.jalritec.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.CustomerLogin
import com.jalritec.app.data.Line
import com.jalritec.app.data.MerchantCourierForm
import com.jalritec.app.data.MerchantProductForm
import com.jalritec.app.data.Point
import com.jalritec.app.data.Review
import com.jalritec.app.data.Session
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.StaffRegister
import com.jalritec.stub.Backend
import com.jalritec.stub.Order
import com.jalritec.stub.Pt
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The business desk's jobs, through the view model MerchantArea creates, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MerchantDeskTest {
    private lateinit var backend: Backend
    private lateinit var vm: MerchantViewModel
    /**
     * A getter, so each use reads the application of the current Robolectric run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        backend = Backend.start(0, File("stubs/backend/seed.json").readText())
        System.setProperty("jalritec.api", backend.baseUrl)
        // The view model is created after the property is set, so it is built against this test's
        // server.
        vm = MerchantViewModel(app)
    }

    @After
    fun stop() {
        System.clearProperty("jalritec.api")
        backend.stop()
    }

    /** Lets the view model's action finish: the network answers on OkHttp's threads, the rest on main. */
    private fun settle() {
        // At most 1000 rounds of a 10 ms sleep, about 10 seconds plus idle time, before the action
        // is counted as stuck.
        repeat(1000) {
            // Idling first runs the main-thread work queued by network callbacks; only then is
            // busy meaningful.
            shadowOf(Looper.getMainLooper()).idle()
            if (!vm.busy) return
            Thread.sleep(10)
        }
        fail("The action did not finish")
    }

    private fun signInAna() {
        vm.signIn(StaffLogin("+18495550103", "negocio-2026", "merchant"))
        settle()
        // The dashboard must hold business 12 after sign-in; every other test relies on this.
        assertEquals(12L, vm.dashboard?.business?.id)
    }

    private fun post(path: String, body: Any, token: String? = null): String {
        val request = Request.Builder().url(backend.baseUrl + path)
            .post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            val text = response.body!!.string()
            // The body is the assertion message, so a refused request shows the backend's reply.
            assertTrue(text, response.isSuccessful)
            return text
        }
    }

    /** María orders two "Bandera dominicana" from business 12, paying cash on delivery. */
    private fun customerOrders(): String {
        val session = Gson().fromJson(post("auth/customer/login", CustomerLogin("+18095550101", "cliente123", "test-device")), Session::class.java)
        val checkout = Checkout(
            items = listOf(Line(110, "Bandera dominicana", 35000, 2, businessId = 12)),
            origin = null,
            destination = Point("Casa", 18.47, -69.92),
            budget = 70000,
            tip = 0,
            businessId = 12,
            paymentMethod = "cash_on_delivery",
        )
        // Gson reads the reply as a plain Map, and the id is cast to String; a missing id makes
        // the cast fail.
        val order = Gson().fromJson(post("order-requests/${UUID.randomUUID()}", checkout, session.token), Map::class.java)
        return order["id"] as String
    }

    /** A picked photo of the given type and size, served by a content provider as Android would. */
    private fun photo(name: String, size: Int): Uri {
        // Registering the provider under "merchant.test" lets the resolver answer the MIME type,
        // while the stream supplier provides the bytes.
        ShadowContentResolver.registerProviderInternal("merchant.test", PhotoProvider())
        val uri = Uri.parse("content://merchant.test/$name")
        // Every byte is 7, so the download in the product test can be compared byte for byte.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(ByteArray(size) { 7 }) }
        return uri
    }

    class PhotoProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The type comes from the extension: a path ending in ".png" gives image/png, anything
         * else image/jpeg.
         */
        override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".png")) "image/png" else "image/jpeg"
        /**
         * Only onCreate and getType matter here; the data methods return null or 0.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun businessRegisteredAndSignedIn() {
        vm.register(
            StaffRegister(
                phone = "+18095550177", password = "clave-segura-1", mode = "merchant", name = "Luis Pérez",
                businessName = "Colmado Luis", municipality = "Santiago", category = "Colmado",
            )
        )
        settle()
        // Registration signs the new owner in at once: the message and a dashboard for "Colmado
        // Luis" arrive together.
        assertEquals("Solicitud enviada. El negocio queda pendiente de aprobación.", vm.message)
        assertEquals("Colmado Luis", vm.dashboard?.business?.name)
        // Logout must clear both session and dashboard, which the next two asserts check before
        // signing in again.
        vm.logout()
        settle()
        assertNull(vm.session)
        assertNull(vm.dashboard)
        vm.signIn(StaffLogin("+18095550177", "clave-segura-1", "merchant"))
        settle()
        assertEquals(listOf("merchant"), vm.session?.roles)
        assertEquals("Colmado Luis", vm.dashboard?.business?.name)
    }

    @Test
    fun customerOrderSeenAndMovedThroughStatuses() {
        signInAna()
        val id = customerOrders()
        // The live refresh of Inicio finds the new order and reloads the dashboard.
        assertEquals("confirmed", runBlocking { vm.pollOrderStatuses() }?.get(id))
        assertEquals(1, vm.dashboard?.pending)
        // The statuses are walked in order; each step must leave no message and show the new
        // status in the list.
        for (next in listOf("preparing", "ready", "out_for_delivery", "delivered")) {
            vm.changeOrder(vm.orders.single { it.id == id }, next)
            settle()
            assertNull(vm.message)
            assertEquals(next, vm.orders.single { it.id == id }.status)
        }
        // Delivered with the cash received: the sale counts and nothing is pending.
        assertEquals(0, vm.dashboard?.pending)
        // 70000 is the two lines of 35000 now counted as a sale.
        assertEquals(70000L, vm.dashboard?.daily)
        // Rating returns the review aimed at the customer; rating with only the id reads back the
        // owner's own five stars.
        val rated = runBlocking { vm.rating(id, Review(5, null)) }
        assertEquals("customer", rated.target)
        assertEquals(5, runBlocking { vm.rating(id) }.myReview?.stars)
    }

    @Test
    fun productCreatedWithPhotoAndStockAdjusted() {
        signInAna()
        val form = MerchantProductForm("Jugo de chinola", "ANA-100", "Vaso grande", 9000, 12, true)
        var closed = false
        // The close callback runs only when the save succeeds, so closed records success.
        vm.saveProduct(12, null, form, photo("jugo.jpg", 40_000)) { closed = true }
        settle()
        assertTrue(closed)
        assertEquals("Producto guardado.", vm.message)
        val product = vm.products.single { it.sku == "ANA-100" }
        // The saved photo is served at its URL.
        val served = OkHttpClient().newCall(Request.Builder().url(product.imageUrl!!).build()).execute().use { it.body!!.bytes() }
        assertTrue(served.contentEquals(ByteArray(40_000) { 7 }))
        assertEquals(12, product.stock)
        // An adjustment of -3 on a stock of 12 leaves 9.
        vm.adjust(product, -3)
        settle()
        assertEquals(9, vm.products.single { it.sku == "ANA-100" }.stock)
    }

    @Test
    fun photoOver4MbRefused() {
        signInAna()
        val form = MerchantProductForm("Torta", "ANA-101", null, 50000, 3, true)
        var closed = false
        // 4 × 1024 × 1024 + 1 is 4,194,305 bytes, one byte over 4 MiB, so it must be refused.
        vm.saveProduct(12, null, form, photo("torta.png", 4 * 1024 * 1024 + 1)) { closed = true }
        settle()
        assertFalse(closed)
        assertEquals("Elige una foto JPG, PNG o WebP de hasta 4 MB.", vm.message)
        // Reloading shows that the refused photo stopped the whole product from being created.
        vm.refreshProducts()
        settle()
        assertTrue(vm.products.none { it.sku == "ANA-101" })
    }

    @Test
    fun courierAddedAndAssigned() {
        signInAna()
        val id = customerOrders()
        vm.saveCourier(12, null, MerchantCourierForm("Juan Mota", "8095551234", true)) {}
        settle()
        val courier = vm.couriers.single { it.name == "Juan Mota" }
        // The orders are reloaded so the view model holds the new customer order before a courier
        // is assigned to it.
        vm.refreshOrders()
        settle()
        vm.assignCourier(12, id, courier.id) {}
        settle()
        assertEquals("Repartidor asignado.", vm.message)
        vm.refreshOrders()
        settle()
        assertEquals("Juan Mota", vm.orders.single { it.id == id }.courierName)
    }

    @Test
    fun transferConfirmedThenMoreOrdersLoadPageTwo() {
        // 35 orders: the newest waits for its private transfer, five stand on the second page.
        for (n in 1..35) backend.state.orders["o-$n"] = Order("o-$n", "r-$n", 2L, 12L).apply {
            destination = Pt("Casa", 18.47, -69.92); createdAt = Instant.ofEpochSecond(n * 60L).toString()
            if (n == 35) { privateStore = true; paymentMethod = "bank_transfer"; paymentStatus = "pending" }
        }
        signInAna()
        vm.refreshOrders()
        settle()
        // The first load and one load-more together must hold all 35 orders.
        vm.refreshOrders(more = true)
        settle()
        assertEquals(35, vm.orders.size)
        // first() is taken as the newest order, o-35, the only one whose private bank transfer is
        // pending.
        vm.confirmPrivateTransfer(vm.orders.first(), "BPD-2026") {}
        settle()
        assertEquals("Transferencia confirmada.", vm.message)
        // Another load-more after the confirmation must keep exactly 35, with no duplicates added.
        vm.refreshOrders(more = true)
        settle()
        assertEquals(35, vm.orders.size)
    }

    @Test
    fun purchaseLocationSaved() {
        signInAna()
        vm.savePurchaseLocation(Point("Cocina de Doña Ana", 18.4811, -69.9322, "Al lado del banco"))
        settle()
        assertEquals("Ubicación de compra guardada.", vm.message)
        val saved = vm.dashboard?.business?.purchaseLocation
        // The latitude is compared within 1e-9, since it comes back as a double.
        assertEquals(18.4811, saved!!.lat, 1e-9)
        assertEquals("Al lado del banco", saved.reference)
    }

    @Test
    fun privateInvitationCreated() {
        signInAna()
        val invitation = runBlocking { vm.privateInvite(12, 7, true) }
        // The code is 20 uppercase letters or digits, and the URL ends with the invitation path
        // and that code.
        assertTrue(invitation.code.matches(Regex("[A-Z0-9]{20}")))
        assertTrue(invitation.url.endsWith("/invitacion/${invitation.code}"))
        // A customer who opens it waits for the business's approval.
        val session = Gson().fromJson(post("auth/customer/login", CustomerLogin("+18095550101", "cliente123", "test-device")), Session::class.java)
        // The customer joins with the code directly over HTTP; the join has to wait for the
        // business to approve it.
        post("private-businesses/join", mapOf("code" to invitation.code), session.token)
        val customers = runBlocking { vm.privateCustomers(12, 1) }
        assertEquals(1, customers.pending)
        // Approving the single pending customer with "active" moves them to the active count.
        runBlocking { vm.setPrivateCustomer(12, customers.customers.data.single().id, "active") }
        assertEquals(1, runBlocking { vm.privateCustomers(12, 1) }.active)
    }
}
