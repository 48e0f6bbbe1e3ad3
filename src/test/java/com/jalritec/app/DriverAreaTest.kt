/*
 * Tests the driver area by composing DriverArea in a plain ComponentActivity with its own
 * TlenViewModel. Each test runs against a fresh local Backend server whose URL goes in
 * jalritec.api. Customer orders are placed straight over HTTP with the seeded customer's login,
 * while the driver signs in through the view model or the form. Server state is changed or read
 * directly to set up and check each step. The steps cover sign-in and registration, going online,
 * a cash delivery, the shopping list and code scan, price changes, earnings, rate proposals,
 * wallet top-ups, location reports and opening a rating notice from its link.
 */
package com.jalritec.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.jalritec.app.data.StaffLogin
import com.jalritec.stub.Backend
import com.jalritec.stub.State
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.UUID

/** The driver area against the backend stand-in, hosted as the root shows it. */
@RunWith(RobolectricTestRunner::class)
class DriverAreaTest {
    /**
     * A plain activity: show() sets the content, so no app shell or tabs appear.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: Backend
    private lateinit var vm: TlenViewModel
    private val http = OkHttpClient()

    @Before fun start() {
        backend = Backend.start(0, File("stubs/backend/seed.json").readText())
        System.setProperty("jalritec.api", backend.baseUrl)
    }

    @After fun stop() {
        backend.stop()
        System.clearProperty("jalritec.api")
    }

    /**
     * vm is assigned during composition, so it is usable only after setContent has composed.
     * ratingLink passes a rating notice id to the area.
     */
    private fun show(ratingLink: Long? = null) = compose.setContent {
        vm = viewModel()
        DriverArea(vm, {}, ratingLink)
    }

    /**
     * Counts matches without failing, so it can be polled.
     */
    private fun seen(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) { seen(text, substring) }

    /** Clicks the control once it is enabled (actions are disabled while the view model is busy). */
    private fun click(text: String) {
        val matcher = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNode(matcher)
        // Scrolling fails outside a scrollable container, so that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Account 3 is the seeded driver, and tests change and read its server record directly.
     */
    private fun pedro() = backend.state.accounts.getValue(3L)

    /** Pedro signs in through the view model, as the form does, and the dashboard shows. */
    private fun signInPedro() {
        show()
        // runOnIdle makes sure vm has been assigned by the first composition.
        compose.runOnIdle { vm.driverLogin(StaffLogin("8295550102", "repartidor-2026", "driver")) }
        waitText("¡Hola, Pedro!")
    }

    /** María places a cash order of the given products, as the customer app does. */
    private fun customerOrder(vararg products: Long): String {
        val json = "application/json".toMediaType()
        // Logs in as the seeded customer over HTTP to get a bearer token.
        val login = http.newCall(Request.Builder().url(backend.baseUrl + "auth/customer/login")
            .post("""{"phone":"8095550101","password":"cliente123"}""".toRequestBody(json)).build()).execute().use { JSONObject(it.body!!.string()) }
        // Orders one unit of each given product id.
        val items = products.joinToString(",") { """{"product_id":$it,"quantity":1}""" }
        val body = """{"items":[$items],"destination":{"label":"Calle El Conde 10","lat":18.4735,"lon":-69.8846},"payment_method":"cash_on_delivery"}"""
        // The order request goes to a fresh UUID path. The id from the response is returned, and a
        // failed request fails the test.
        return http.newCall(Request.Builder().url(backend.baseUrl + "order-requests/" + UUID.randomUUID())
            .header("Authorization", "Bearer " + login.getString("token")).post(body.toRequestBody(json)).build())
            .execute().use { assertTrue(it.isSuccessful); JSONObject(it.body!!.string()).getString("id") }
    }

    /**
     * Leaves the order accepted with the driver on the route screen, and returns the order id.
     */
    private fun acceptOffer(vararg products: Long): String {
        val id = customerOrder(*products)
        signInPedro()
        click("Aceptar")
        // Waits on the server so the next step sees the accepted order.
        compose.waitUntil(15_000) { backend.state.orders.getValue(id).status == "accepted" }
        click("En ruta")
        waitText("Pedido aceptado")
        return id
    }

    @Test fun signInAndPendingAccount() {
        show()
        click("Iniciar sesión")
        compose.onNodeWithText("Teléfono dominicano").performTextInput("8295550102")
        compose.onNodeWithText("Contraseña").performTextInput("repartidor-2026")
        click("Entrar")
        waitText("¡Hola, Pedro!")
        // Logged out through the view model so the form shows again for registration.
        compose.runOnIdle { vm.logout() }
        // A new driver registers and waits for approval.
        click("Crear cuenta")
        compose.onNodeWithText("Teléfono dominicano").performTextInput("8095557777")
        compose.onNodeWithText("Contraseña").performTextInput("clave-nueva-2026")
        compose.onNodeWithText("Nombre completo").performTextInput("Luis Nuevo")
        compose.onNode(isToggleable()).performScrollTo().performClick().assertIsOn()
        click("Solicitar cuenta")
        waitText("Cuenta pendiente de aprobación.")
        // The new account exists but lacks the driver_approved role.
        assertTrue(backend.state.accounts.values.any { it.name == "Luis Nuevo" && "driver_approved" !in it.roles })
    }

    @Test fun goingOnlineReceivesAnOffer() {
        // Starts offline so the switch has something to turn on.
        pedro().working = false
        signInPedro()
        waitText("Conéctate con el interruptor para recibir pedidos.")
        // The switch stays disabled while the dashboard loads.
        compose.waitUntil(15_000) { compose.onAllNodes(isToggleable() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(isToggleable()).performClick()
        // The server now records the driver as working.
        compose.waitUntil(15_000) { pedro().working }
        // The order is placed only after the driver is working.
        customerOrder(100)
        // The order watch polls the offers.
        waitText("Pedido disponible")
        waitText("Aceptar")
    }

    @Test fun acceptArriveAndDeliverWithCash() {
        val id = acceptOffer(101)
        click("Llegué al punto de entrega")
        compose.waitUntil(15_000) { backend.state.orders.getValue(id).status == "driver_arrived" }
        click("Confirmar cobro y entrega")
        compose.waitUntil(15_000) { backend.state.orders.getValue(id).status == "delivered" }
        // A cash delivery records when the cash was collected.
        assertNotNull(backend.state.orders.getValue(id).cashCollectedAt)
        click("Historial")
        waitText("Pedido entregado")
        click("Perfil")
        waitText("Entregas realizadas: 1")
        // The trip keeps the 10 % fee of its acceptance; what it owes comes off the wallet.
        backend.state.settings.commission = 3000
        val order = backend.state.orders.getValue(id)
        // What the driver hands over is the cash total, minus the delivery fee and tip they keep,
        // plus the commission of a tenth of the fee in integer cents. For example, total 20000,
        // delivery 5000 and tip 0 give 20000 − 5000 − 0 + 500 = 15500.
        val due = order.total - order.delivery - order.tip + order.delivery / 10
        click("Ganancias")
        // The commission shown is still a tenth of the fee, not the new setting.
        waitText("Comisión del envío · ${com.jalritec.app.domain.money(order.delivery / 10)}")
        waitText("Entregado a JalriTec · ${com.jalritec.app.domain.money(due)}")
        click("Fondo operativo")
        // The wallet starts at 50000 cents and loses exactly what is due.
        waitText(com.jalritec.app.domain.money(50000 - due))
        waitText("Último descuento · ${com.jalritec.app.domain.money(due)}")
    }

    @Test fun shoppingListChecksAndScannedCodeMatches() {
        acceptOffer(100, 101)
        click("Lista de compra")
        waitText("0 de 2 productos en el carrito")
        // Checked through its content description, which names the product.
        compose.onNode(hasContentDescription("En el carrito: Queso de freír")).performScrollTo().performClick()
        waitText("1 de 2 productos en el carrito")
        click("Escanear código original")
        // The scan button starts an activity for a result. The test answers it with a result
        // carrying the code and its format.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "7460000000011").putExtra("SCAN_RESULT_FORMAT", "EAN_13"))
        // The scanned code matches one of the order's products.
        waitText("El código coincide con Leche entera.")
        click("Código correcto · al carrito")
        waitText("2 de 2 productos en el carrito")
        // The checks are kept for this order and driver.
        compose.runOnIdle { assertEquals(2, vm.checkedShoppingItems(requireNotNull(vm.driverShoppingList)).size) }
    }

    @Test fun priceAdjustment() {
        val id = acceptOffer(100)
        click("Lista de compra")
        click("Ajustar precio o quitar")
        compose.onNodeWithText("Nuevo precio por unidad (RD$)").performTextClearance()
        // The new price is entered in pesos.
        compose.onNodeWithText("Nuevo precio por unidad (RD$)").performTextInput("95")
        compose.onNodeWithText("Motivo del cambio").performTextInput("Subió el precio")
        click("Guardar precio")
        // The old unit price stays shown next to the change.
        waitText("Antes RD$ 85.00 por unidad")
        // Saved in cents: RD$ 95 is 9500.
        assertEquals(9500L, backend.state.orders.getValue(id).items.single().unit)
    }

    @Test fun earningsForARange() {
        val id = customerOrder(101)
        // Marked delivered to driver 3 now, so the trip falls inside both the default range and
        // the month.
        backend.state.orders.getValue(id).apply { driverId = 3L; status = "delivered"; deliveredAt = com.jalritec.stub.now() }
        signInPedro()
        click("Ganancias")
        waitText("1 viaje", substring = true)
        // Switching to Mes keeps the same trip in range.
        click("Mes")
        waitText("1 viaje", substring = true)
        // The trip bills the settings' commission (seed: 10 %) on its delivery fee.
        waitText("Comisión actual · 10 %")
        waitText("Comisión del envío · ${com.jalritec.app.domain.money(backend.state.orders.getValue(id).delivery / 10)}")
        // A range longer than 92 days is refused with the app's rule.
        val refused = kotlin.runCatching { kotlinx.coroutines.runBlocking { vm.driverAnalytics(null, "2026-01-01", "2026-06-30") } }
        // The refusal arrives as a Retrofit HttpException with status 422.
        assertEquals(422, (refused.exceptionOrNull() as retrofit2.HttpException).code())
    }

    @Test fun aRefusedRateProposalKeepsItsMessage() {
        backend.state.orders.getValue(customerOrder(101)).apply { driverId = 3L; status = "delivered" }
        signInPedro()
        click("Perfil")
        // The loaded profile adds rows above the card; waiting for them keeps the click on it.
        waitText("Entregas realizadas", substring = true)
        click("Tarifas fijas por cliente")
        click("María Cliente")
        // RD$ 20,000 is past the backend's limit for one ride.
        compose.onNodeWithText("Tarifa por carrera").performTextInput("20000")
        click("Enviar")
        // The server's refusal is shown as text containing HTTP 422.
        waitText("HTTP 422", substring = true)
        compose.waitForIdle()
        // Checked again after idling, so the message is known to stay on screen.
        assertTrue(seen("HTTP 422", substring = true))
        // The refused proposal is not stored.
        assertTrue(pedro().rateProposals.isEmpty())
    }

    @Test fun topUpRequestAndItsChecks() {
        signInPedro()
        click("Ganancias")
        click("Fondo operativo")
        // The wallet balance shows once the page loads.
        waitText("RD$ 500.00")
        compose.onNodeWithText("Importe transferido (RD$)").performTextInput("250")
        compose.onNodeWithText("Referencia bancaria").performTextInput("AB")
        // With only two characters, the reference keeps the send button disabled.
        compose.onNode(hasText("Enviar para revisión") and hasClickAction()).assertIsNotEnabled()
        // Typing appends, which makes the reference AB-1234.
        compose.onNodeWithText("Referencia bancaria").performTextInput("-1234")
        click("Enviar para revisión")
        waitText("Pendiente de revisión", substring = true)
        // RD$ 250 is stored as 25000 cents.
        assertEquals(25000L, pedro().topups.single().amount)
        assertEquals("AB-1234", pedro().topups.single().reference)
    }

    @Test fun searchRadiusAndLocationReport() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Location permissions are granted before the screen asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        signInPedro()
        click("Perfil")
        click("3 km")
        click("Guardar radio y activar ubicación")
        // The chosen radius is stored on the server.
        compose.waitUntil(15_000) { pedro().radiusKm == 3 }
        waitText("Radio guardado: 3 km")
        // The location service reports the newest fix for the session.
        val token = compose.runOnIdle { requireNotNull(vm.session).token }
        // Cleared so the loop below waits for a new report.
        pedro().position = null
        val manager = app.getSystemService(LocationManager::class.java)
        // Enables the GPS provider, so the simulated fix is delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Robolectric.buildService(DriverLocationService::class.java, Intent().putExtra("token", token)).create().startCommand(0, 1)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.47; longitude = -69.93; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Polls for up to 15 s of real time. Each pass advances the main looper by 2 s of virtual
        // time, letting delayed work run, and sleeps 50 ms of real time for work off the main
        // thread.
        val until = System.currentTimeMillis() + 15_000
        while (pedro().position == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            Thread.sleep(50)
        }
        // The reported latitude must match within 0.0001.
        assertEquals(18.47, requireNotNull(pedro().position).lat, 0.0001)
    }

    @Test fun ratingNoticeOpenedFromItsLink() {
        val id = customerOrder(101)
        // A 5-star notice for driver 3 on this order, with an id taken from server state.
        val notice = State.RatingNotice(backend.state.id(), 3L, 5, id)
        backend.state.ratingNotices += notice
        // The rating link is passed before sign-in, and the notice opens once the driver is signed
        // in.
        show(ratingLink = notice.id)
        compose.runOnIdle { vm.driverLogin(StaffLogin("8295550102", "repartidor-2026", "driver")) }
        waitText("Tu valoración")
        // The order shows as the first 8 characters of its id in upper case.
        waitText("Recibiste 5 estrellas por el pedido #${id.take(8).uppercase()}.")
        // Opening the notice marks it read on the server.
        compose.waitUntil(15_000) { notice.readAt != null }
    }
}
