/*
 * Runs the admin jobs against a Backend server started from the seed file on a free port, with its
 * address handed to the app through the jalritec.api system property. Most tests call
 * AdminViewModel actions through act, which turns the main looper until busy clears, then check
 * the view model and what customers, drivers and businesses see by calling the server's routes
 * directly with send and token. Two tests render AdminArea and tap through it instead. The photo
 * test also writes into and reads from the server's in-memory state. start and stop run around
 * every test, so each one gets its own server, property value and view model.
 */
package com.jalritec.app

import android.app.Application
import android.os.Looper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jalritec.app.data.AdminMembership
import com.jalritec.app.data.AdminProductForm
import com.jalritec.app.data.AdminSettingsForm
import com.jalritec.app.data.StaffLogin
import com.jalritec.stub.Backend
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The admin jobs against the backend stand-in: the view model as AdminArea creates it (or
 * AdminArea itself), with what customers, drivers and businesses then see read from the
 * stand-in's own routes.
 */
@RunWith(RobolectricTestRunner::class)
class AdminAreaTest {
    // Effects run on a standard test dispatcher, so the crop resumes on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /**
     * Replaced in start for every test, so no server state carries over from one test to the next.
     */
    private lateinit var backend: Backend
    /**
     * Built only after jalritec.api points at this test's server; the setup keeps that order.
     */
    private lateinit var vm: AdminViewModel
    /**
     * One client shared by send for every direct call to the server's routes.
     */
    private val http = OkHttpClient()

    @Before fun start() {
        // Port 0 lets the server choose a free port; baseUrl then carries the chosen port and the
        // API prefix.
        backend = Backend.start(port = 0, seed = File("stubs/backend/seed.json").readText())
        // Set before the view model is created in the next line.
        System.setProperty("jalritec.api", backend.baseUrl)
        vm = AdminViewModel(ApplicationProvider.getApplicationContext<Application>())
    }

    @After fun stop() {
        // Stopping the server and clearing the property keeps a later test from reaching this
        // server's port or address.
        backend.stop()
        System.clearProperty("jalritec.api")
    }

    /** Runs one view-model action and lets its coroutine finish on the main looper. */
    private fun act(action: AdminViewModel.() -> Unit) {
        // The action usually only starts a coroutine, so the loop below has to run before anything
        // it changes can be checked.
        vm.action()
        // Ten seconds at most; after that the assertion below fails the test instead of waiting
        // forever.
        val deadline = System.currentTimeMillis() + 10_000
        // Idling the main looper runs the continuations posted there, and the short sleep lets
        // work on other threads move on. As a do-while it idles at least once, even for an action
        // that never sets busy.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (vm.busy && System.currentTimeMillis() < deadline)
        // One more pass runs anything posted after busy cleared, such as the last state updates of
        // the action.
        shadowOf(Looper.getMainLooper()).idle()
        // If busy is still set, later checks would read half-finished state, so the test stops
        // here.
        assertFalse("still busy", vm.busy)
    }

    private fun signIn() {
        // Signs in with the admin mode. On failure the notice is printed, which holds the reason
        // the view model was given.
        act { login(StaffLogin("+18095550100", "admin-clave-2026", "admin")) }
        assertTrue(vm.notice.toString(), vm.connected)
    }

    /**
     * Makes one HTTP call and fails the test on any non-2xx reply, printing method, path, status
     * and body. A blank body becomes an empty JsonObject, so callers can still use asJsonObject.
     */
    private fun send(method: String, path: String, token: String? = null, body: String? = null): JsonElement {
        // A null body leaves GET requests without one, which OkHttp requires for GET.
        val request = Request.Builder().url(backend.baseUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            assertTrue("$method $path: ${response.code} $text", response.isSuccessful)
            return if (text.isBlank()) JsonObject() else JsonParser.parseString(text)
        }
    }

    /**
     * The login JSON is built by templating. The mode field is added only when given, so mode
     * "driver" yields {"phone":…,"password":…,"mode":"driver"}. The reply's token is returned.
     */
    private fun token(path: String, phone: String, password: String, mode: String? = null): String =
        send("POST", path, body = """{"phone":"$phone","password":"$password"${mode?.let { ",\"mode\":\"$it\"" } ?: ""}}""")
            .asJsonObject["token"].asString

    /** María orders milk (product 100) and returns the order id. */
    private fun customerOrder(payment: String): String {
        // Signs in as the seeded customer and posts a request for two units of product 100 with
        // the given payment method, then returns the id the server assigned.
        val customer = token("auth/customer/login", "+18095550101", "cliente123")
        val order = send("POST", "order-requests/r-$payment", customer, """{"items":[{"product_id":100,"quantity":2}],
            "destination":{"label":"Calle 1, Naco","lat":18.47,"lon":-69.93},"payment_method":"$payment"}""")
        return order.asJsonObject["id"].asString
    }

    /**
     * Signs in through the real form with a business account, which the admin login must turn
     * down.
     */
    @Test fun aNonAdminIsRefused() {
        compose.setContent { AdminArea {} }
        compose.onNodeWithText("Teléfono dominicano").performTextInput("8495550103")
        compose.onNodeWithText("Contraseña").performTextInput("negocio-2026")
        compose.onNodeWithText("Entrar").performClick()
        // Waits up to ten seconds for any text holding the 403 status the form reports.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("estado 403", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Still on the sign-in form: no section of the admin area is shown.
        compose.onNodeWithText("Entrar").assertExists()
        // No "Panel general" text means no admin section was opened.
        assertTrue(compose.onAllNodes(hasText("Panel general")).fetchSemanticsNodes().isEmpty())
    }

    /**
     * A bank-transfer order stays hidden from working drivers until an admin confirms the payment.
     */
    @Test fun aConfirmedTransferReleasesTheOrderToDrivers() {
        val id = customerOrder("bank_transfer")
        val driver = token("staff/login", "+18295550102", "repartidor-2026", "driver")
        // The driver is set to working first, so a missing order below comes from the unpaid
        // transfer rather than from the driver being off.
        send("PUT", "driver/working", driver, """{"working":true}""")
        assertTrue(send("GET", "driver/orders?page=1", driver).asJsonObject["data"].asJsonArray.none { it.asJsonObject["id"].asString == id })
        signIn()
        // The payments section must list exactly the one order created above.
        act { load(AdminSection.Payments) }
        assertEquals(listOf(id), vm.payments.map { it.id })
        // Confirming with a bank reference removes the order from the payments list, as the next
        // checks show.
        act { confirmPayment(id, "BPD-20261207") }
        assertEquals("Pago confirmado y pedido liberado.", vm.notice)
        assertTrue(vm.payments.isEmpty())
        act { openOrder(id) }
        // The detail shows the order confirmed and keeps the reference that was entered.
        assertEquals("confirmed", vm.orderDetail!!.order.status)
        assertEquals("BPD-20261207", vm.orderDetail!!.order.reference)
        // The driver is now offered the released order.
        assertTrue(send("GET", "driver/orders?page=1", driver).asJsonObject["data"].asJsonArray.any { it.asJsonObject["id"].asString == id })
    }

    /**
     * An internal note is saved on an open order and shows up in its detail.
     */
    @Test fun aNoteIsAddedToAnOrder() {
        val id = customerOrder("cash_on_delivery")
        signIn()
        act { load(AdminSection.Orders) }
        // Opening the order first loads orderDetail, whose notes list the check below reads.
        act { openOrder(vm.orders.single().id) }
        var saved = false
        // The callback runs only when the note is saved, so saved tells whether the success path
        // ran.
        act { addOrderNote(id, "Cliente pidió llamar al llegar.") { saved = true } }
        assertTrue(saved)
        assertEquals("Nota interna guardada.", vm.notice)
        assertEquals("Cliente pidió llamar al llegar.", vm.orderDetail!!.notes.single().text)
    }

    /**
     * A membership saved from the users section appears in the memberships section and in the
     * summary count.
     */
    @Test fun aMembershipIsSaved() {
        signIn()
        act { searchUsers("María") }
        // single fails unless the search returns exactly one user.
        val maria = vm.users.single()
        // The membership is saved with a plan, the status "active" and an expiry value.
        act { saveMembership(AdminSection.Users, maria.id, AdminMembership("Plan Familia", "active", "2026-12-31")) {} }
        assertEquals("Membresía guardada.", vm.notice)
        act { load(AdminSection.Memberships) }
        val member = vm.memberships.single { it.id == maria.id }
        assertEquals("Plan Familia", member.plan)
        assertEquals("active", member.membershipStatus)
        assertEquals("2026-12-31", member.expires)
        assertEquals("active", member.membershipDisplay)
        // After the save, the summary must count exactly one active membership.
        assertEquals(1, vm.summary!!.activeMemberships)
    }

    /**
     * A business and a driver that register themselves start out inactive and unapproved until the
     * admin turns them on.
     */
    @Test fun aBusinessAndADriverAreApproved() {
        // Registers a new merchant account with its store; no token is kept for it.
        send("POST", "staff/register", body = """{"phone":"8095550150","password":"negocio-nuevo-1","mode":"merchant","name":"Luis Colmado",
            "business_name":"Colmado Luis","category":"Colmado","municipality":"Santiago"}""")
        val driverToken = send("POST", "staff/register", body = """{"phone":"8295550160","password":"repartidor-nuevo","mode":"driver","name":"Rosa Moto"}""")
            .asJsonObject["token"].asString
        // A store appears in the public list of affiliated businesses only while it is active.
        fun storeListed() = send("GET", "affiliated-businesses?page=1").asJsonObject["data"].asJsonArray.any { it.asJsonObject["name"].asString == "Colmado Luis" }
        assertFalse(storeListed())
        signIn()
        act { load(AdminSection.Businesses) }
        val business = vm.businesses.single { it.name == "Colmado Luis" }
        assertFalse(business.active)
        // Activating the business must update the view model's list and make the store public.
        act { business(business.id, true) }
        assertTrue(vm.businesses.single { it.id == business.id }.active)
        assertTrue(storeListed())

        act { load(AdminSection.Drivers) }
        val driver = vm.drivers.single { it.phone.endsWith("8295550160") }
        assertFalse(driver.approved)
        // Approving the driver must update the view model's list.
        act { driver(driver.id, true) }
        assertTrue(vm.drivers.single { it.id == driver.id }.approved)
        // An approved driver may start working.
        send("PUT", "driver/working", driverToken, """{"working":true}""")
    }

    /**
     * A product the admin creates becomes searchable in the customer catalog.
     */
    @Test fun aCreatedProductIsInTheCustomerCatalog() {
        fun listed() = send("GET", "catalog?q=fresa&page=1").asJsonObject["data"].asJsonArray.any { it.asJsonObject["name"].asString == "Yogur de fresa" }
        assertFalse(listed())
        signIn()
        act { load(AdminSection.Products) }
        // Loading the products section also fills the categories and purchase stores this form
        // needs.
        val dairy = vm.categories.single { it.name == "Lácteos" }
        var closed = false
        // The form ties the new product to the dairy category and to the first purchase store,
        // with a price of 6500.
        val form = AdminProductForm("Yogur de fresa", "200 g", true, dairy.id, 6500, null, "store", vm.purchaseStores.first().id)
        // A null id makes this a new product; closed is set only when the form would close after
        // saving.
        act { saveProduct(null, form, null, null) { closed = true } }
        assertTrue(closed)
        assertEquals("Producto guardado.", vm.notice)
        assertTrue(vm.products.any { it.name == "Yogur de fresa" })
        assertTrue(listed())
    }

    /** Taps the first enabled control that matches, through its click action. */
    private fun tap(matcher: SemanticsMatcher) {
        // Only enabled controls with a click action count, so a button that is still disabled is
        // not tapped.
        val control = matcher and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
        // The first match is tapped through its OnClick semantics action.
        compose.onAllNodes(control)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Native graphics lets Bitmap compress, decode and getPixel work on real pixels in
     * Robolectric.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aStoredPortraitPhotoIsCroppedWithoutStretching() {
        // Milk's stored photo is 100×200: a red strip down its left tenth, blue elsewhere.
        val photo = Bitmap.createBitmap(IntArray(100 * 200) { if (it % 100 < 10) Color.RED else Color.BLUE }, 100, 200, Bitmap.Config.ARGB_8888)
        // The PNG is put straight into the server's uploads, under the path its stored URL will
        // point to.
        backend.state.uploads["uploads/products/leche.png"] = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Dropping /api/v1/ from the base URL gives the server root, from which uploads are
        // served.
        val root = backend.baseUrl.substringBefore("/api/v1/") + "/"
        val stored = root + "uploads/products/leche.png"
        // Product 100 now points at the planted photo, so the edit form loads it.
        backend.state.products.getValue(100L).imageUrl = stored
        compose.setContent { AdminArea {} }
        compose.onNodeWithText("Teléfono dominicano").performTextInput("8095550100")
        compose.onNodeWithText("Contraseña").performTextInput("admin-clave-2026")
        tap(hasText("Entrar"))
        tap(hasText("Productos"))
        // Picks the edit button that sits next to the milk product.
        tap(hasText("Editar") and hasAnySibling(hasText("Leche entera")))
        tap(hasText("Recortar"))
        tap(hasText("Aplicar"))
        // The crop dialog is gone once no "Aplicar" text remains.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Aplicar")).fetchSemanticsNodes().isEmpty() }
        tap(hasText("Guardar"))
        // The save finishes on the main looper, so each check turns it.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); backend.state.products.getValue(100L).imageUrl != stored }
        // Removing the root from the new URL gives the key of the saved bytes in uploads.
        val saved = backend.state.uploads.getValue(backend.state.products.getValue(100L).imageUrl!!.removePrefix(root))
        val cropped = BitmapFactory.decodeByteArray(saved, 0, saved.size)
        // The square crop spans the photo's whole width, so its left edge is the red strip.
        assertEquals(cropped.width, cropped.height)
        // Column 0 of the crop comes from source columns below 10, the red strip, so it reads red.
        assertEquals(Color.RED, cropped.getPixel(0, cropped.height / 2))
    }

    /**
     * Saving new pricing settings changes the fee of a fresh delivery estimate.
     */
    @Test fun theSettingsChangeADeliveryEstimate() {
        // About 1.5 km from El Faro: the first band (up to 3 km).
        val input = """{"origin":{"label":"Faro","lat":18.4861,"lon":-69.8569},"destination":{"label":"Casa","lat":18.4961,"lon":-69.8469}}"""
        // Calls the public estimate route and reads delivery_cents.
        fun estimate() = send("POST", "delivery-estimate", body = input).asJsonObject["delivery_cents"].asLong
        // The seeded settings charge 15000 cents at this distance.
        assertEquals(15000L, estimate())
        signIn()
        act { load(AdminSection.Settings) }
        val settings = vm.settings!!
        val bands = settings.rules.bands
        act {
            // The form keeps the version and commission and every band's first element. It swaps
            // only the first band's second element for 18000 and leaves the others as they were.
            saveSettings(AdminSettingsForm(settings.version, settings.rules.commission, bands.map { it[0] }, listOf(18000) + bands.drop(1).map { it[1] }))
        }
        assertEquals("Configuración guardada para cotizaciones nuevas.", vm.notice)
        // A successful save raises the version by exactly one.
        assertEquals(settings.version + 1, vm.settings!!.version)
        assertNotEquals(15000L, estimate())
        // The same trip now costs 18000 cents, so the first band's second element is the fee used
        // for this distance.
        assertEquals(18000L, estimate())
    }
}
