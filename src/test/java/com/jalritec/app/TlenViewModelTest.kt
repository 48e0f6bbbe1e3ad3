/*
 * Tests TlenViewModel against a Backend started in-process from the seed file before each test and
 * stopped after it, with jalritec.api pointing at it meanwhile. Each view model is built from the
 * Robolectric application context, so a second instance shows what the first one stored, such as
 * the cart and the session. Replies arrive off the main thread, so each step calls the view model
 * and then polls with waitFor, draining the main looper, until a flag such as busy, syncing or
 * searchingCatalog clears. Assertions read both the view model's fields and the backend's
 * in-memory state.
 */
package com.jalritec.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.Line
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.app.data.StaffLogin
import com.jalritec.stub.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The view model as the app creates it, against the backend stand-in started in this process. */
@RunWith(RobolectricTestRunner::class)
class TlenViewModelTest {
    private lateinit var backend: Backend

    @Before
    fun startBackend() {
        backend = Backend.start(port = 0, seed = File("stubs/backend/seed.json").readText())
        System.setProperty("jalritec.api", backend.baseUrl)
    }

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("jalritec.api")
    }

    private fun newViewModel() = TlenViewModel(ApplicationProvider.getApplicationContext())

    /** Runs the main looper until [done] holds; network replies arrive on other threads meanwhile. */
    private fun waitFor(what: String, state: () -> Any? = { null }, done: () -> Boolean) {
        // The 15-second deadline bounds every wait; the state lambda is used only in the timeout
        // message.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // Draining the main looper runs the tasks network threads posted back. done is checked
            // after each drain, and the short sleep gives those threads time to deliver.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what: ${state()}" }
            Thread.sleep(10)
        }
    }

    private fun signInMaria(vm: TlenViewModel) {
        // The seed account behind these credentials is account 2, which the order and profile
        // assertions rely on.
        vm.customerLogin("809-555-0101", "cliente123")
        waitFor("customer login") { !vm.busy }
        assertTrue(vm.message, vm.hasCustomerSession())
    }

    @Test
    fun catalogSearchPagesAndFallsBackToTheDemoCatalogOffline() {
        // 33 products beside the seed's 10 catalog products: a blank search (40 a page) has a second page of 3.
        repeat(33) { i -> backend.state.products[5_000L + i] = com.jalritec.stub.Product(5_000L + i, "Pan de agua $i", 2, 1_000) }
        val vm = newViewModel()
        // A blank term with a null second argument lists the whole catalog, 43 products, of which
        // the first page holds 40.
        vm.search("", null)
        waitFor("first page") { !vm.searchingCatalog && vm.products.size == 40 }
        assertTrue(vm.nextPage)
        assertFalse(vm.cachedCatalog)

        vm.search("", null, more = true)
        waitFor("second page") { !vm.searchingCatalog && vm.products.size == 40 + 3 }
        assertFalse(vm.nextPage)
        // The distinct-id count confirms that appending the second page added 3 new products and
        // repeated none of the first 40.
        assertEquals(43, vm.products.distinctBy { it.id }.size)

        // Without the backend, a term the local cache lacks comes from the bundled demo catalog.
        backend.stop()
        vm.search("Huevos", null)
        waitFor("offline search") { !vm.searchingCatalog && vm.products.isNotEmpty() }
        assertEquals(listOf("Huevos"), vm.products.map { it.name })
        // A negative id marks a product from the bundled demo catalog rather than from the server.
        assertTrue(vm.products.single().id < 0)
        assertTrue(vm.cachedCatalog)
        assertFalse(vm.nextPage)
        // A fresh unseeded backend is started so that stopBackend has a running server to stop.
        backend = Backend.start(port = 0, seed = null)
    }

    @Test
    fun cartKeepsFiftyUnitsThirtyLinesAndOneSeller() {
        val vm = newViewModel()
        val milk = product(1, businessId = null)
        // Adding 50 units at once reaches the per-product limit, so one more unit is refused with
        // a message and the count stays 50.
        assertTrue(vm.add(milk, 50))
        assertFalse(vm.add(milk))
        assertEquals("Puedes elegir hasta 50 unidades por producto.", vm.message)
        assertEquals(50, vm.count(milk))

        // The cart already holds products with no business, so a product of business 12 counts as
        // another seller and is refused.
        assertFalse(vm.add(product(900, businessId = 12)))
        assertEquals("Completa tu carrito actual antes de comprar en otro negocio.", vm.message)

        (2L..30L).forEach { assertTrue(vm.add(product(it, businessId = null))) }
        assertEquals(30, vm.cart.size)
        assertFalse(vm.add(product(31, businessId = null)))
        assertEquals("Alcanzaste el límite del carrito.", vm.message)

        // remove takes away one unit, 50 to 49, and keeps the line.
        vm.remove(milk)
        assertEquals(49, vm.count(milk))
        // The cart is kept on the phone: a new view model starts from it.
        assertEquals(vm.cart, newViewModel().cart)
    }

    @Test
    fun queuedOrderIsSentBySyncPendingThroughOrderRequests() {
        val vm = newViewModel()
        signInMaria(vm)
        // No explicit sync call follows; the test only waits for the queue to empty. On timeout it
        // prints syncing, message, registrationIssue and the queue.
        vm.queueOrder(CHECKOUT)
        val queued = vm.offline.queue.single().id
        waitFor("sync", { listOf(vm.syncing, vm.message, vm.registrationIssue, vm.offline.queue) }) { !vm.syncing && vm.offline.queue.isEmpty() }
        // The queued entry's id reappears as the stored order's requestId, and single() requires
        // exactly one such order.
        val placed = backend.state.orders.values.single { it.requestId == queued }
        assertEquals(2L, placed.customerId)
        assertEquals("confirmed", placed.status)
        assertTrue(vm.cart.isEmpty())
        waitFor("order list") { vm.orders.any { it.id == placed.id } }
    }

    @Test
    fun customerLoginKeepsItsSessionAcrossANewViewModel() {
        val vm = newViewModel()
        signInMaria(vm)
        assertEquals("Sesión iniciada.", vm.message)
        val again = newViewModel()
        assertEquals(vm.session?.token, again.session?.token)
        assertTrue(again.hasCustomerSession())
        assertEquals("account:2", again.customerProfile?.storageKey)
    }

    @Test
    fun driverAcceptsThenArrivesThenDelivers() {
        val customer = newViewModel()
        signInMaria(customer)
        customer.queueOrder(CHECKOUT)
        waitFor("order placed") { !customer.syncing && customer.offline.queue.isEmpty() }
        val id = backend.state.orders.values.single().id

        val vm = newViewModel()
        // The driver sees the customer's order as available_driver only after the customer's sync
        // has stored it.
        vm.driverLogin(StaffLogin("8295550102", "repartidor-2026", "driver"))
        waitFor("driver login") { !vm.busy }
        assertTrue(vm.driverOrders.any { it.id == id && it.status == "available_driver" })

        var accepted: String? = null
        vm.acceptDriverOrder(id) { accepted = it.id }
        waitFor("accept") { !vm.busy }
        assertEquals(id, accepted)
        assertEquals("accepted", vm.driverOrders.first { it.id == id }.status)

        // arrived=false records the arrival, moving accepted to driver_arrived; arrived=true then
        // delivers. Each step is checked in the view model, and the final one also in the backend.
        vm.finishDriverStep(vm.driverOrders.first { it.id == id }, arrived = false)
        waitFor("arrive") { !vm.busy }
        assertEquals("driver_arrived", vm.driverOrders.first { it.id == id }.status)

        vm.finishDriverStep(vm.driverOrders.first { it.id == id }, arrived = true)
        waitFor("deliver") { !vm.busy }
        assertEquals("Pedido marcado como entregado.", vm.message)
        assertEquals("delivered", vm.driverOrders.first { it.id == id }.status)
        assertEquals("delivered", backend.state.orders.getValue(id).status)
    }

    @Test
    fun unauthorizedReplyClearsTheSession() {
        val vm = newViewModel()
        signInMaria(vm)
        // Clearing the backend's tokens makes the kept session token unknown. Any authenticated
        // call then gets rejected; refreshDriverOrders is used only to make one.
        backend.state.tokens.clear()
        vm.refreshDriverOrders()
        waitFor("rejected call") { !vm.busy }
        assertNull(vm.session)
        assertEquals("Tu sesión ha caducado. Vuelve a entrar.", vm.message)
        // The stored session is gone too, so a new view model starts signed out.
        assertNull(newViewModel().session)
        // The session is dropped but the customer profile is kept.
        assertNotNull(vm.customerProfile)
    }
}

private fun product(id: Long, businessId: Long?) =
    Product(id, "Producto $id", "Despensa", 1_000, null, null, null, businessId = businessId)

private val HOME = Point("Calle El Conde 10", 18.4735, -69.8846)
/**
 * One line of 2 units at 8_925 comes to 17_850, under the budget of 20_000, with no tip.
 */
private val CHECKOUT = Checkout(listOf(Line(100, "Leche entera", 8_925, 2)), null, HOME, budget = 20_000, tip = 0)
