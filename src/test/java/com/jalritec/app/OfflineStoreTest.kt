/*
 * Checks that OfflineStore keeps its data in app storage rather than in the object: state and both
 * sessions written through one instance are read back through new instances on the same context.
 * Empty storage reads as the default OfflineState, and each newDeviceKey call gives a different
 * key. The customer session is read with a key and is null for any other key, while the driver
 * session needs none. Removals are checked through fresh instances too, so they must persist. The
 * fixtures at the bottom of the file feed the state.
 */
package com.jalritec.app

import androidx.test.core.app.ApplicationProvider
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.Line
import com.jalritec.app.data.OfflineState
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Point
import com.jalritec.app.data.QueuedOrder
import com.jalritec.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    @Test
    fun keepsTheStateAndBothSessionsAcrossStores() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = OfflineStore(context)
        assertEquals(OfflineState(), store.read())
        val key = store.newDeviceKey()
        // Two calls in a row must give different keys.
        assertNotEquals(key, store.newDeviceKey())
        val state = OfflineState(
            profile = CUSTOMER,
            cart = listOf(LINE),
            queue = listOf(QueuedOrder("q1", CHECKOUT, issue = "Revisa este pedido antes de enviarlo.")),
            budgetCents = 150_000,
        )
        store.write(state)
        // Only the customer session carries an expiry, so both shapes of Session are
        // round-tripped.
        val customer = Session("tok-c", listOf("customer"), expiresAt = 2_000_000_000)
        val driver = Session("tok-d", listOf("driver", "driver_approved"))
        store.writeCustomerSession(key, customer)
        store.writeDriverSession(driver)

        // A new store over the same app storage reads everything back.
        val again = OfflineStore(context)
        assertEquals(state, again.read())
        assertEquals(customer, again.readCustomerSession(key))
        // A read with a different key must give null rather than the stored session.
        assertNull(again.readCustomerSession("otra-clave"))
        assertEquals(driver, again.readDriverSession())

        again.removeCustomerSession()
        again.removeDriverSession()
        // Fresh stores confirm that the removals reached storage, not just the instance.
        assertNull(OfflineStore(context).readCustomerSession(key))
        assertNull(OfflineStore(context).readDriverSession())
    }
}

/**
 * Two units at 9500 make 19000, the budget of CHECKOUT below.
 */
private val LINE = Line(product = 7, name = "Leche entera", estimate = 9_500, quantity = 2, businessId = 12)
private val CUSTOMER = CustomerProfile(
    phone = "8095550101", name = "María", address = Point("Casa", 18.47, -69.9),
    deviceKey = "clave-del-telefono", terms = "2026-12-07", accountId = 2,
)
private val CHECKOUT = Checkout(listOf(LINE), null, Point("Casa", 18.47, -69.9), budget = 19_000, tip = 0, businessId = 12)
