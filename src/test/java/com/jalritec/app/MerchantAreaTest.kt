/*
 * Renders the MerchantArea composable on its own inside a bare ComponentActivity and drives the
 * business desk on screen. Before each test a Backend is started from the seed JSON and its base
 * URL is published in the API system property; after the test the property is cleared and the
 * backend stopped. The test first places an order as the customer over raw HTTP through post. It
 * then signs in as the business owner, opens the order list and moves the order to preparing and
 * then ready, waiting up to 10 seconds for the text of each step.
 */
package com.jalritec.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.Gson
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.CustomerLogin
import com.jalritec.app.data.Line
import com.jalritec.app.data.Point
import com.jalritec.app.data.Session
import com.jalritec.stub.Backend
import java.io.File
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The business desk on screen: the owner signs in and moves a customer's order along. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MerchantAreaTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var backend: Backend

    @Before
    fun start() {
        backend = Backend.start(0, File("stubs/backend/seed.json").readText())
        // The base URL is published before any content is set, and stop clears it, so later tests
        // do not inherit this server's address.
        System.setProperty("jalritec.api", backend.baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty("jalritec.api")
        backend.stop()
    }

    private fun post(path: String, body: Any, token: String? = null): String {
        val request = Request.Builder().url(backend.baseUrl + path)
            .post(Gson().toJson(body).toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .build()
        // Returns the raw body without checking the status; body!! fails the test if the response
        // has none.
        return OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun ownerSignsInAndPreparesACustomerOrder() {
        // Logs the customer in with device key "test-device" and reads the Session only for its
        // token.
        val customer = Gson().fromJson(post("auth/customer/login", CustomerLogin("+18095550101", "cliente123", "test-device")), Session::class.java)
        // One line of product 111, quantity 1 at 30000, so the budget of 30000 equals price times
        // quantity with a tip of 0.
        val checkout = Checkout(
            listOf(Line(111, "Mangú con los tres golpes", 30000, 1, businessId = 12)), null,
            Point("Casa", 18.47, -69.92), 30000, 0, businessId = 12, paymentMethod = "cash_on_delivery",
        )
        // A random UUID in the path makes each run a new order request.
        post("order-requests/${UUID.randomUUID()}", checkout, customer.token)

        compose.setContent { MerchantArea {} }
        compose.onNodeWithText("Teléfono dominicano").performTextInput("8495550103")
        compose.onNodeWithText("Contraseña").performTextInput("negocio-2026")
        compose.onNodeWithText("Entrar").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Cocina de Doña Ana"), 10_000)
        // The count of 1 is the order placed above, which shows the desk reads live data.
        compose.onNodeWithText("Pedidos pendientes: 1").assertExists()

        compose.onNodeWithText("▤ Pedidos").performClick()
        compose.waitUntilAtLeastOneExists(hasText("1 × Mangú con los tres golpes"), 10_000)
        // Buttons stay disabled while the view model runs an action (here the orders reload).
        compose.waitUntilAtLeastOneExists(hasText("Preparar") and isEnabled(), 10_000)
        // The button may sit below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("Preparar").performScrollTo().performClick()
        // Substring matching is used because the status appears inside a longer line of order
        // text.
        compose.waitUntilAtLeastOneExists(hasText("en preparación", substring = true), 10_000)
        compose.waitUntilAtLeastOneExists(hasText("Listo") and isEnabled(), 10_000)
        compose.onNodeWithText("Listo").performClick()
        // "· listo" matches the status part of the line, keeping it apart from the "Listo" button
        // text.
        compose.waitUntilAtLeastOneExists(hasText("· listo", substring = true), 10_000)
    }
}
