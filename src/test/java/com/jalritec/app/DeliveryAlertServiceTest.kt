package com.jalritec.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalritec.stub.Backend
import com.jalritec.stub.Order
import com.jalritec.stub.Pt
import com.jalritec.stub.VoiceCall
import com.jalritec.stub.now
import java.io.File
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * María has an order on its way and Pedro, the driver, is calling her about it. The alert service
 * started with her token shows the order alert and the ringing call; "Rechazar" ends the call.
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryAlertServiceTest {
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = Backend.start(0, File("stubs/backend/seed.json").readText())
        System.setProperty("jalritec.api", backend.baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("jalritec.api")
        backend.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun showsTheOrderAlertAndTheIncomingCallAndRejectEndsTheCall() {
        val state = backend.state
        val maria = state.accounts.getValue(2)
        val pedro = state.accounts.getValue(3)
        val order = Order(UUID.randomUUID().toString(), UUID.randomUUID().toString(), maria.id, 12).apply {
            destination = Pt("Casa", 18.47, -69.9)
            status = "accepted"
            driverId = pedro.id
        }
        val call = VoiceCall(UUID.randomUUID().toString(), pedro.id, maria.id, "ringing", now())
        order.calls += call
        state.orders[order.id] = order
        val token = state.issueToken(maria)

        val context = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val service = Robolectric.buildService(
            DeliveryAlertService::class.java,
            Intent(context, DeliveryAlertService::class.java).putExtra("token", token),
        ).create().startCommand(0, 1).get()
        assertTrue(DeliveryAlertService.running.value)

        waitFor("the call notification") { notifications.getNotification("voice-${call.id}", 1) != null }
        waitFor("the order alert") {
            notifications.allNotifications.any { it.extras.getString("android.text").orEmpty().startsWith("Pedido #") }
        }
        val ringing = notifications.getNotification("voice-${call.id}", 1)
        assertEquals("Pedro Paquetero", ringing.extras.getString("android.title"))

        // Tapping "Rechazar" delivers the notification's own service intent.
        val reject = ringing.actions.first { it.title == "Rechazar" }.actionIntent
        service.onStartCommand(shadowOf(reject).savedIntent, 0, 2)
        assertNull(notifications.getNotification("voice-${call.id}", 1))
        waitFor("the call to end on the backend") { call.status == "rejected" }

        DeliveryAlertService.stop(context)
        assertTrue(!DeliveryAlertService.running.value)
    }
}
