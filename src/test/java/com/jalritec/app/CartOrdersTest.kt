/*
 * Drives the customer app in MainActivity against a Backend server supplied by ShellBackendRule.
 * Each test mixes taps on the screen with calls to the activity's TlenViewModel on the UI thread,
 * and checks both what is shown and the server's in-memory orders and products. The rule chain
 * starts the server before the activity and stops it after. The view model's network replies
 * resume on the main looper, so waits go through waitFor, which idles that looper on every poll.
 * Driver actions are replayed straight against the server's driver routes to move orders along.
 */
package com.jalritec.app

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonParser
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.Line
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.stub.Backend
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * waitUntil that also runs the main looper: the view model's network replies resume there, and a
 * condition that reads only the view model (no node lookup) would otherwise never let them run.
 * On a timeout it reports the view model's state.
 */
private fun waitFor(compose: AndroidComposeTestRule<*, *>, vm: TlenViewModel, condition: () -> Boolean) {
    // Twenty seconds at most; the looper is idled before each check so replies can land between
    // polls.
    try {
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    } catch (e: Throwable) {
        // Any failure of the wait is rethrown as an AssertionError carrying the view model's
        // message, flags, session roles, profile and queue, with the original as its cause.
        throw AssertionError("message=${vm.message} registration=${vm.registrationIssue} syncing=${vm.syncing} busy=${vm.busy} " +
            "session=${vm.session?.roles} profile=${vm.customerProfile} queue=${vm.offline.queue}", e)
    }
}

/** Signs María in through the view model and waits for the customer session. */
private fun signIn(compose: AndroidComposeTestRule<*, *>, vm: TlenViewModel) {
    // Repeated while no session holds: the start work may still replace the session with the
    // (absent) stored driver session right after the first sign-in.
    waitFor(compose, vm) {
        // Login is started only while the model is idle and has no customer session, so a pending
        // attempt is never doubled. The wait ends once a session holds and neither busy nor
        // syncing is set.
        if (!vm.busy && !vm.hasCustomerSession()) vm.customerLogin("8095550101", "cliente123")
        vm.hasCustomerSession() && !vm.busy && !vm.syncing
    }
}

/**
 * Succeeds as soon as at least one node shows the text.
 */
private fun AndroidComposeTestRule<*, *>.seeText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The driver Pedro's side of an order, through the stand-in's routes. */
private fun driver(backend: Backend, vararg steps: Pair<String, String>) {
    // Uses its own client, signs in as the seeded driver and posts each path and body pair in
    // order with that token. Replies after the login are not checked; callers assert on the order
    // afterwards.
    val http = OkHttpClient()
    val json = "application/json".toMediaType()
    fun post(path: String, body: String, token: String? = null): String {
        val request = Request.Builder().url(backend.baseUrl + path).post(body.toRequestBody(json))
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }
    val token = JsonParser.parseString(post("staff/login", """{"phone":"8295550102","password":"repartidor-2026","mode":"driver"}"""))
        .asJsonObject.get("token").asString
    steps.forEach { (path, body) -> post(path, body, token) }
}

/**
 * A checkout with a fixed destination and reference, a budget of 100_000 with no tip, cash on
 * delivery and no origin. businessId is passed only for lines bought from one business.
 */
private fun localCheckout(vararg lines: Line, businessId: Long? = null) = Checkout(
    items = lines.toList(), origin = null,
    destination = Point("Calle El Conde 10, Zona Colonial", 18.4735, -69.8846, "Casa azul"),
    budget = 100_000, tip = 0, businessId = businessId, paymentMethod = "cash_on_delivery",
)

/**
 * Copies the product's businessId into the line, so the line keeps its seller.
 */
private fun line(p: Product, quantity: Int) = Line(p.id, p.name, null, quantity, p.demoImage, p.businessId)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CartOrdersTest {
    // The lambda edits the server's state before use; here it sets versionCode on the update
    // entry.
    private val backend = ShellBackendRule { it.state.update["versionCode"] = 42 }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    // Asking the activity's ViewModelProvider returns the instance the screen already uses, not a
    // new one.
    private fun vm() = ViewModelProvider(compose.activity)[TlenViewModel::class.java]
    private fun product(name: String) = vm().products.first { it.name == name }
    // Reads orders straight from the server's state, keeping only customer id 2, the account
    // signIn uses.
    private fun mariaOrders() = backend.backend.state.orders.values.filter { it.customerId == 2L }

    private fun openTab(label: String) {
        // The last node is clicked because the label may appear more than once on screen.
        compose.onAllNodesWithText(label).onLast().performClick()
    }

    @Test
    fun cartRulesShowTheirMessages() {
        compose.seeText("Leche entera")
        val milk = product("Leche entera")
        // 50 units are accepted in one call, the most a line may hold.
        compose.runOnUiThread { assertTrue(vm().add(milk, 50)) }
        openTab("Carrito")
        compose.seeText("Tu carrito")
        // 50 units of one product at most.
        compose.onNodeWithContentDescription("Agregar una unidad de Leche entera").assertIsNotEnabled()
        // One more unit is refused and the cart shows the limit message.
        compose.runOnUiThread { assertFalse(vm().add(milk, 1)) }
        compose.seeText("Puedes elegir hasta 50 unidades por producto.")
        // One seller per cart.
        val flag = Product(110, "Bandera dominicana", "Hogar", 35000, null, null, null, businessId = 12)
        compose.runOnUiThread { assertFalse(vm().add(flag, 1)) }
        compose.seeText("Completa tu carrito actual antes de comprar en otro negocio.")
        // A custom item does not join a cart bought at an establishment.
        addCustomItem("Velas", "150")
        compose.seeText("Completa primero el pedido del negocio.")
        assertEquals(1, vm().cart.size)

        compose.runOnUiThread { vm().quantity(0, 0) }
        addCustomItem("Velas", "150")
        // Worked example: "150" typed as a price becomes an estimate of 15000, so the field takes
        // pesos and the line stores cents.
        waitFor(compose, vm()) { vm().cart.map { it.name to it.estimate } == listOf("Velas" to 15000L) }
        compose.seeText("Velas")
        // 30 lines at most.
        compose.runOnUiThread { repeat(29) { vm().custom("Artículo $it", 1000) }; vm().custom("Uno más", 1000) }
        assertEquals(30, vm().cart.size)
        compose.seeText("Alcanzaste el límite del carrito.")
    }

    private fun addCustomItem(name: String, price: String) {
        // The field is found by its label text, and scrolled to first because the form can sit
        // below the visible part.
        compose.onNode(hasSetTextAction() and hasText("Artículo")).performScrollTo().performTextInput(name)
        compose.onNode(hasSetTextAction() and hasText("Precio estimado en RD$")).performScrollTo().performTextInput(price)
        compose.onNodeWithText("Agregar al carrito").performScrollTo().performClick()
    }

    @Test
    fun checkoutLeavesTheQueueAndBecomesAnOrder() {
        compose.seeText("Leche entera")
        signIn(compose, vm())
        // A custom line with an estimate of 34_000 cents.
        compose.runOnUiThread { vm().custom("Velas", 34_000) }
        openTab("Carrito")
        compose.onNodeWithText("Continuar con el pedido").performScrollTo().performClick()
        compose.seeText("Completar pedido")
        // A nearby place is picked as the purchase store.
        compose.onNodeWithText("Elegir tienda").performScrollTo().performClick()
        compose.seeText("Supermercado El Faro")
        // Index 1 is the nearby place the next checks expect to become the purchase store.
        compose.onAllNodesWithText("Comprar aquí")[1].performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Supermercado El Faro")).assertExists()
        compose.seeText("Efectivo contra entrega")
        compose.onNodeWithText("Efectivo contra entrega").performScrollTo().performClick()
        // Fidepuntos apply to the total with the service fee and delivery (products alone are below the minimum order).
        compose.waitUntil(20_000) { runCatching { compose.onAllNodes(isToggleable()).onLast().assertIsEnabled() }.isSuccess }
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        compose.seeText("Fidepuntos (120)")
        // Collects every text on screen in semantics order, so the value can be found next to its
        // label.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        // The total shown is the text that directly follows "Total a pagar".
        val shownTotal = texts[texts.indexOf("Total a pagar") + 1]
        // The sign-in snackbar may still cover the button.
        compose.onNodeWithText("Confirmar pedido").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Both conditions are needed: the server holds the order and the local queue no longer has
        // it.
        waitFor(compose, vm()) { mariaOrders().isNotEmpty() && vm().offline.queue.isEmpty() }
        val order = mariaOrders().single()
        assertEquals(listOf("Velas" to 1), order.items.map { it.name to it.quantity })
        assertEquals(com.jalritec.stub.Pt("Supermercado El Faro", 18.4861, -69.8569, "Frente al parque"), order.origin)
        // Worked numbers: "Fidepuntos (120)" on screen matches a discount of 12_000 cents on the
        // order.
        assertEquals(12_000L, order.pointsDiscount)
        // The server's total, formatted as money, must equal the total the screen showed before
        // confirming.
        assertEquals(shownTotal, com.jalritec.app.domain.money(order.total))
        assertEquals("Casa azul", order.destination.reference)
        assertTrue(vm().cart.isEmpty())
        // The confirmation title uses the first 8 characters of the order id in upper case.
        compose.seeText("Pedido #${order.id.take(8).uppercase()}")
    }

    @Test
    fun aRejectedOrderIsRevisedAndResent() {
        // With stock 1 on product 110, a queued order for 3 units is turned down.
        backend.backend.state.products[110L]!!.stock = 1
        compose.seeText("Leche entera")
        signIn(compose, vm())
        val stored = backend.backend.state.products[110L]!!
        val item = Line(stored.id, stored.name, null, 3, null, 12)
        compose.runOnUiThread { vm().queueOrder(localCheckout(item, businessId = 12)) }
        // The server's reason is stored on the queued order as its issue, which this waits for.
        waitFor(compose, vm()) { vm().offline.queue.singleOrNull()?.issue != null }
        openTab("Pedidos")
        compose.seeText("No hay existencias suficientes de Bandera dominicana.")
        compose.onNodeWithText("Revisar pedido").performClick()
        compose.seeText("Revisar pedido pendiente")
        // Two taps on the remove button bring the line from 3 units to 1, which fits the stock.
        repeat(2) { compose.onNodeWithContentDescription("Quitar una unidad de Bandera dominicana").performClick() }
        compose.onNodeWithText("Guardar cambios y reenviar").performScrollTo().performClick()
        waitFor(compose, vm()) { mariaOrders().isNotEmpty() && vm().offline.queue.isEmpty() }
        // The resent order reaches the server with the reduced quantity.
        assertEquals(1, mariaOrders().single().items.single().quantity)
    }

    @Test
    fun anOrderQueuedWhileTheBackendIsDownIsSentWhenOrdersRefreshes() {
        compose.seeText("Leche entera")
        signIn(compose, vm())
        val down = backend.backend
        val port = down.port
        // The port is kept so a new server can take the same address later.
        down.stop()
        compose.runOnUiThread { vm().queueOrder(localCheckout(line(product("Leche entera"), 1))) }
        // Once syncing stops, the failed send has run its course.
        waitFor(compose, vm()) { !vm().syncing }
        // A failed connection leaves the order queued with no issue, unlike an order the server
        // turns down.
        assertEquals(null, vm().offline.queue.single().issue)
        // The same server back on its port: it still knows María's session and device.
        backend.backend = Backend.start(port, File("stubs/backend/seed.json").readText()).apply {
            state.tokens.putAll(down.state.tokens)
            state.accounts.getValue(2L).deviceKeys += down.state.accounts.getValue(2L).deviceKeys
        }
        // Opening the orders tab is what sends the queued order in this test.
        openTab("Pedidos")
        waitFor(compose, vm()) { mariaOrders().size == 1 && vm().offline.queue.isEmpty() }
    }

    @Test
    fun ordersListByGroupAndDetailWithReceipt() {
        compose.seeText("Leche entera")
        signIn(compose, vm())
        compose.runOnUiThread { vm().queueOrder(localCheckout(line(product("Leche entera"), 1), line(product("Arroz selecto"), 2))) }
        // A two-line order sent straight through the queue.
        waitFor(compose, vm()) { mariaOrders().size == 1 && vm().offline.queue.isEmpty() }
        val order = mariaOrders().single()
        openTab("Pedidos")
        val title = "Pedido #${order.id.take(8).uppercase()}"
        compose.seeText(title)
        // The delivered group is empty, since the new order is still in progress.
        compose.onNodeWithText("Entregados").performClick()
        compose.seeText("Todavía no tienes pedidos entregados.")
        compose.onNodeWithText("En curso").performClick()
        compose.seeText(title)
        compose.onNodeWithText(title).performClick()
        // Detail lines show quantity × name for each item.
        compose.seeText("2 × Arroz selecto")
        compose.onNodeWithText("1 × Leche entera").assertExists()
        compose.onNodeWithText(com.jalritec.app.domain.money(order.total)).assertExists()
    }

    @Test
    fun aDeliveredOrderIsRated() {
        compose.seeText("Leche entera")
        signIn(compose, vm())
        compose.runOnUiThread { vm().queueOrder(localCheckout(line(product("Leche entera"), 1))) }
        waitFor(compose, vm()) { mariaOrders().size == 1 && vm().offline.queue.isEmpty() }
        val order = mariaOrders().single()
        // The driver accepts the order and delivers it with cash received.
        driver(
            backend.backend,
            "driver/orders/${order.id}/accept" to "{}",
            "driver/orders/${order.id}/deliver" to """{"cash_received":true}""",
        )
        // The order object taken from the server's map is changed in place, so its status is read
        // without fetching it again.
        assertEquals("delivered", order.status)
        openTab("Pedidos")
        compose.seeText("En curso")
        compose.onNodeWithText("Entregados").performClick()
        val title = "Pedido #${order.id.take(8).uppercase()}"
        compose.seeText(title)
        compose.onNodeWithText(title).performClick()
        compose.seeText("★  Valorar al repartidor")
        compose.onNodeWithText("★  Valorar al repartidor").performScrollTo().performClick()
        // Five empty stars mean the rating form is open.
        waitFor(compose, vm()) { compose.onAllNodesWithText("☆").fetchSemanticsNodes().size == 5 }
        // The last star gives 5 stars.
        compose.onAllNodesWithText("☆").onLast().performClick()
        compose.onNodeWithText("Guardar valoración").performClick()
        // The server keeps the rating under the "customer>driver" key.
        waitFor(compose, vm()) { order.ratings["customer>driver"]?.stars == 5 }
    }

    @Test
    fun aStatusChangeBecomesANotificationThatOpensOrders() {
        compose.seeText("Leche entera")
        signIn(compose, vm())
        compose.runOnUiThread { vm().queueOrder(localCheckout(line(product("Leche entera"), 1))) }
        waitFor(compose, vm()) { mariaOrders().size == 1 && vm().orders.isNotEmpty() }
        // One more poll of the root's order watch so the new order is part of its baseline.
        compose.mainClock.advanceTimeBy(ORDER_REFRESH_MS + 500)
        val order = mariaOrders().single()
        // Accepting the order changes its status, which the next poll should turn into a
        // notification.
        driver(backend.backend, "driver/orders/${order.id}/accept" to "{}")
        val manager = shadowOf(compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val text = "Un repartidor lo está comprando"
        waitFor(compose, vm()) {
            // Each check moves the clock one refresh period, so a poll can run between checks.
            compose.mainClock.advanceTimeBy(ORDER_REFRESH_MS)
            manager.allNotifications.any { it.extras.getString("android.text") == text }
        }
        // The saved intent behind the notification's content PendingIntent is the one a tap would
        // start.
        val tap = shadowOf(manager.allNotifications.single { it.extras.getString("android.text") == text }.contentIntent).savedIntent
        // The tap must open MainActivity with the flag that shows the customer's orders.
        assertTrue(tap.getBooleanExtra("open_customer_orders", false))
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }
}
