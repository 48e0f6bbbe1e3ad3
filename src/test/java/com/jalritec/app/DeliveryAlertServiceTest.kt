/*
 * Checks DeliveryAlertService, the background alerts the app starts for a signed-in customer and
 * for a working driver, against a local Backend server. The app's intent to start the service is
 * taken from Robolectric's record of started services and used to build and start the service by
 * hand. The token that intent carries must belong to the expected account. OkHttp calls made with
 * other accounts' tokens then trigger a driver's call and a rating. The test reads the posted
 * notifications and feeds a notification action back to the service.
 */
package com.jalritec.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalritec.stub.Order
import com.jalritec.stub.Pt
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID

/**
 * The app starts DeliveryAlertService for a signed-in customer and for a working driver; Android's
 * part, creating the service from the intent the app started, is done here.
 */
@RunWith(RobolectricTestRunner::class)
class DeliveryAlertServiceTest {
    private val backend = ShellBackendRule { it.state.update["versionCode"] = 42 }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read shadows the current NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Holds the last service built, which is destroyed after the test.
     */
    private var service: ServiceController<DeliveryAlertService>? = null

    @Before fun allowNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @After fun stopService() { service?.destroy() }

    /**
     * Each poll idles the main looper first, so work posted to it runs while the test waits, up to
     * 30 s.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun click(text: String) {
        val matcher = hasText(text) and hasClickAction() and isEnabled()
        until { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // Through the semantics action: the small default screen may cover the button with the bottom bars.
        compose.onAllNodes(matcher)[0].performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    private fun waitForText(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Android creates and starts the service from the intent that the app started, with the account's token. */
    private fun startedAlertService(account: Long): DeliveryAlertService {
        // Started-service intents are drained until the alert service's intent appears.
        // nextStartedService returns null when none are left, which ends the sequence, and intents
        // for other services are consumed on the way.
        var intent: Intent? = null
        until {
            intent = generateSequence { shadowOf(context).nextStartedService }
                .firstOrNull { it.component?.className == DeliveryAlertService::class.java.name }
            intent != null
        }
        // The token extra must map, in the server's token table, to the expected account.
        assertEquals(account, backend.backend.state.tokens[intent!!.getStringExtra("token")])
        // Created and started with flags 0 and start id 1.
        service = Robolectric.buildService(DeliveryAlertService::class.java, intent).create().startCommand(0, 1)
        // Kept in service so it can be destroyed later.
        return service!!.get()
    }

    /**
     * Sends a JSON request with the given bearer token and returns the response body parsed as a
     * JSON object.
     */
    private fun send(method: String, path: String, body: String, token: String) =
        OkHttpClient().newCall(Request.Builder().url(backend.backend.baseUrl + path).header("Authorization", "Bearer $token")
            .method(method, body.toRequestBody("application/json".toMediaType())).build()).execute().use { JSONObject(it.body!!.string()) }

    @Test
    fun theCustomerRejectsTheDriversCallAndTheWorkingDriverIsNotifiedOfARating() {
        val state = backend.backend.state
        // Random ids give an accepted order from customer 2 at business 12 with driver 3 assigned.
        val order = Order(UUID.randomUUID().toString(), UUID.randomUUID().toString(), 2L, 12).apply {
            destination = Pt("Casa", 18.47, -69.9); status = "accepted"; driverId = 3L
        }
        state.orders[order.id] = order
        click("Cuenta")
        type("Teléfono, correo o cédula", "809-555-0101")
        type("Contraseña", "cliente123")
        click("Entrar")
        waitForText("Hola, María Cliente")
        val alerts = startedAlertService(2L)
        waitForText("Avisos de entrega y llamadas activos.")

        // Pedro calls about the order; the ringing notification offers Rechazar.
        val call = send("POST", "order-contact/${order.id}/calls", "{}", state.issueToken(state.accounts.getValue(3L))).getString("id")
        until { notifications.getNotification("voice-$call", 1) != null }
        // The notification is tagged voice-<call id> with id 1, and its Rechazar action's pending
        // intent is found by title.
        val reject = notifications.getNotification("voice-$call", 1).actions.first { it.title == "Rechazar" }.actionIntent
        // The intent saved in that pending intent is handed to the service directly, as start id
        // 2.
        alerts.onStartCommand(shadowOf(reject).savedIntent, 0, 2)
        // Rejecting cancels the ringing notification at once.
        assertNull(notifications.getNotification("voice-$call", 1))
        // The server records the rejection afterwards, so the test waits for it.
        until { order.calls.single().status == "rejected" }

        // María signs out; Pedro, working, signs in as driver and gets his own alerts.
        click("Cerrar sesión")
        // Signing out stops the alerts, and running turns false.
        until { !DeliveryAlertService.running.value }
        // The old controller is destroyed before startedAlertService replaces it, since only the
        // last one is destroyed after the test.
        service?.destroy()
        // The rating below is sent for a delivered order.
        order.status = "delivered"
        click("Repartidor")
        click("Iniciar sesión")
        type("Teléfono dominicano", "8295550102")
        type("Contraseña", "repartidor-2026")
        click("Entrar")
        waitForText("¡Hola, Pedro!")
        // The new intent must carry the driver's token, account 3.
        startedAlertService(3L)

        // María rates the delivery; the driver's alerts notify it and mark it notified.
        send("PUT", "order-ratings/${order.id}/driver", """{"stars":5}""", state.issueToken(state.accounts.getValue(2L)))
        // The rating creates exactly one notice.
        val notice = state.ratingNotices.single()
        // Both the rating-<notice id> notification and the notice's notified flag must appear.
        until { notifications.getNotification("rating-${notice.id}", 1) != null && notice.notified }
        // android.text holds the notification's body text.
        assertEquals("Un cliente te calificó con 5 estrellas.", notifications.getNotification("rating-${notice.id}", 1).extras.getString("android.text"))
    }
}
