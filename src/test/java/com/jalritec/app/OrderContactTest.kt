/*
 * Tests the order chat and voice call shown by OrderContactHost, hosted in a bare
 * ComponentActivity with the OrderContactApi taken from TlenViewModel. Before each test two tokens
 * are fetched over HTTP, the customer places a cash order, the driver accepts it, and the
 * backend's Order object is kept so its messages, calls and status can be checked directly. The
 * token state decides whose side is on screen, and open, answer and delivered play the root's
 * part. The until helper pumps the main looper inside waitUntil, so coroutines resumed on main
 * keep running. The call tests find the WebView in the dialog's window by reflection and drive its
 * VoiceBridge.
 */
package com.jalritec.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonParser
import com.jalritec.app.data.OrderContactApi
import com.jalritec.stub.Order
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/**
 * María (customer) has an order that Pedro (driver) accepted. OrderContactHost is shown as the root
 * shows it, with the view model's OrderContactApi, switching between her session and his.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class OrderContactTest {
    /**
     * The backend's update versionCode is set to 42 before the rule chain starts the activity.
     */
    private val backend = ShellBackendRule { it.state.update["versionCode"] = 42 }
    // Effects run on a standard test dispatcher, so the app's polls resume on the main thread, as on a device.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val http = OkHttpClient()
    private lateinit var api: OrderContactApi
    private lateinit var maria: String
    private lateinit var pedro: String
    private lateinit var order: Order

    // What the root holds and hands to OrderContactHost.
    private var token by mutableStateOf("")
    private var open by mutableStateOf<String?>(null)
    private var answer by mutableStateOf<String?>(null)
    /**
     * Adding an order id here tells the host that order is delivered, which closes its chat.
     */
    private var delivered by mutableStateOf(emptySet<String>())
    private val snackbar = SnackbarHostState()

    private fun post(path: String, body: String, token: String? = null): String {
        val request = Request.Builder().url(backend.backend.baseUrl + path).post(body.toRequestBody("application/json".toMediaType()))
        // The header goes on the builder before build, so it is sent with the request.
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /**
     * Fails if the reply has no "token" field, for example after a refused sign-in.
     */
    private fun login(path: String, body: String) = JsonParser.parseString(post(path, body)).asJsonObject.get("token").asString

    @Before
    fun placeAndAcceptAnOrder() {
        maria = login("auth/customer/login", """{"phone":"8095550101","password":"cliente123"}""")
        pedro = login("staff/login", """{"phone":"8295550102","password":"repartidor-2026","mode":"driver"}""")
        val placed = post("order-requests/${UUID.randomUUID()}",
            """{"items":[{"product_id":100,"quantity":1}],"destination":{"label":"Casa","lat":18.4735,"lon":-69.8846},"payment_method":"cash_on_delivery"}""", maria)
        val id = JsonParser.parseString(placed).asJsonObject.get("id").asString
        post("driver/orders/$id/accept", "{}", pedro)
        // getValue fails if the backend did not keep the order; later checks read this object as
        // the backend updates it.
        order = backend.backend.state.orders.getValue(id)
        assertEquals("accepted", order.status)
        // The API comes from the activity's view model, as the root gets it, so polling and calls
        // take the app's path.
        api = ViewModelProvider(compose.activity)[TlenViewModel::class.java].getOrderContactApi()
        compose.setContent {
            MaterialTheme {
                Box {
                    // The host clears answer through the callback once it has acted on it, and
                    // reports the open chat through the last lambda.
                    if (token.isNotEmpty()) OrderContactHost(api, token, open, answer, { answer = null }, snackbar, delivered) { open = it }
                    SnackbarHost(snackbar)
                }
            }
        }
    }

    /** Waits for state outside the UI, letting the main looper run the app's coroutines meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun waitForText(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aMessageSentByTheCustomerIsReadByTheDriver() {
        // Token and open are both set before the next recomposition, so the host opens this
        // order's chat as the customer.
        token = maria; open = order.id
        waitForText("Pedro Paquetero")
        compose.onNode(hasSetTextAction()).performTextInput("Hola, ¿ya viene?")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // Waits until the backend holds the message before checking the "Enviado" mark on screen.
        until { order.messages.any { it.body == "Hola, ¿ya viene?" } }
        waitForText("Enviado", substring = true)

        token = pedro
        waitForText("María Cliente")
        waitForText("Hola, ¿ya viene?")
        // single() also asserts that exactly one message exists; reading it on the driver's side
        // sets readAt.
        until { order.messages.single().readAt != null }

        // Back on María's side the message shows as read; a reply while no chat is open is announced.
        token = maria
        waitForText("Leído", substring = true)
        open = null
        // The driver sends while no chat is open, so the host must announce the message instead of
        // showing it.
        runBlocking { api.sendOrderMessage("Bearer $pedro", order.id, com.jalritec.app.data.OutgoingOrderMessage("r1", "Voy llegando")) }
        // The number is the order id's first 8 characters in capitals: an id starting "ab12cd34"
        // shows as "#AB12CD34".
        waitForText("Nuevo mensaje del pedido #${order.id.take(8).uppercase()}")
        compose.onNodeWithText("Abrir chat").performClick()
        until { open == order.id }
        waitForText("Voy llegando")
    }

    @Test
    fun theChatIsRefusedForSomeoneElsesOrderAndClosedAfterDelivery() {
        // The business owner's token is refused, since only the customer and the assigned driver
        // may contact each other.
        token = login("staff/login", """{"phone":"8495550103","password":"negocio-2026","mode":"merchant"}"""); open = order.id
        waitForText("El contacto se habilita durante la entrega con el repartidor asignado.")

        token = maria
        waitForText("Pedro Paquetero")
        // Delivering with cash received turns the chat off on the customer's side even before
        // delivered is passed.
        post("driver/orders/${order.id}/deliver", """{"cash_received":true}""", pedro)
        assertEquals("delivered", order.status)
        waitForText("El contacto se habilita durante la entrega con el repartidor asignado.")
        // The root passes the delivered orders: the chat closes.
        delivered = setOf(order.id)
        until { open == null }
        compose.onNodeWithText("Pedro Paquetero").assertDoesNotExist()
    }

    @Test
    fun aCallIsStartedAnsweredAndEndedWithItsSignalsRelayed() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        token = maria; open = order.id
        waitForText("Pedro Paquetero")
        // The call button is waited for until it is enabled, not just until it exists.
        until { compose.onAllNodes(isEnabled().and(androidx.compose.ui.test.hasContentDescription("Llamar por internet"))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Llamar por internet").performClick()
        until { order.calls.isNotEmpty() }
        val call = order.calls.single()
        waitForText("Buscando al contacto…")

        // Pedro's inbox brings the call up; the ringing screen tells María's side it rings.
        token = pedro; open = null
        waitForText("Llamada entrante")
        // An incoming call sets open to its order through the host's callback.
        assertEquals(order.id, open)
        until { call.ringing }
        compose.onNodeWithContentDescription("Contestar").performClick()
        until { call.status == "active" }

        // The media page: María's offer reaches it, and its answer goes to María.
        until { webView() != null }
        runBlocking { api.signalOrderCall("Bearer $maria", order.id, call.id, com.jalritec.app.data.RtcSignalInput("offer", "{\"type\":\"offer\"}")) }
        // The offer must reach the page as a receive("offer"...) script call.
        until { shadowOf(webView()).lastEvaluatedJavascript?.startsWith("receive(\"offer\"") == true }
        // The bridge is the object the page calls; sending through it stands in for the page's own
        // answer.
        val bridge = shadowOf(webView()).getJavascriptInterface("VoiceBridge") as VoiceBridge
        bridge.send("answer", "{\"type\":\"answer\"}")
        until { runBlocking { api.callSignals("Bearer $maria", order.id, call.id, 0) }.any { it.kind == "answer" } }
        bridge.status("Llamada conectada")
        waitForText("Silenciar micrófono")
        compose.onNodeWithText("Silenciar micrófono").performClick()
        // Muting must reach the page as exactly setMuted(true).
        until { shadowOf(webView()).lastEvaluatedJavascript == "setMuted(true)" }

        compose.onNodeWithContentDescription("Colgar").performClick()
        until { call.status == "completed" }
        // Hanging up completes the call and brings back the chat, still empty.
        waitForText("Todavía no hay mensajes en este pedido.")
    }

    @Test
    fun aCallNobodyAnswersIsNotedAsMissed() {
        token = pedro; open = null
        // The customer starts the call through the API while the driver's side has no chat open.
        val call = runBlocking { api.startOrderCall("Bearer $maria", order.id) }
        waitForText("Llamada entrante")
        until { order.calls.single().ringing }
        // Ending a call nobody answered marks it missed, and the driver gets a notification tagged
        // "missed-" plus the call id, with id 1.
        runBlocking { api.endOrderCall("Bearer $maria", order.id, call.id) }
        assertEquals("missed", order.calls.single().status)
        val notifications = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        until { notifications.getNotification("missed-${call.id}", 1) != null }
        assertEquals("María Cliente", notifications.getNotification("missed-${call.id}", 1).extras.getString("android.text"))
    }

    @Test
    fun theAnswerLinkOfTheCallNotificationOpensTheConversationAndAnswers() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val call = runBlocking { api.startOrderCall("Bearer $pedro", order.id) }
        // What MainActivity makes of the notification's "Contestar" and hands to the root.
        val link = callNotificationLink(Uri.parse("jalritec://llamada/${order.id}?id=${call.id}&accion=contestar"))
        assertNotNull(link)
        // answer gets the call id only when the link asks to answer, and stays null otherwise.
        token = maria; open = link!!.order; answer = link.call.takeIf { link.answer }
        until { order.calls.single().status == "active" }
        // The host clears answer once it has answered the call.
        assertNull(answer)
        waitForText("Pedro Paquetero")
        assertTrue(compose.onAllNodesWithText("Colgar").fetchSemanticsNodes().isNotEmpty())
    }

    /** The call's media page, in the dialog's window. */
    private fun webView(): WebView? {
        // WindowManagerGlobal's private mViews lists the root view of every window, including the
        // call dialog's, which the activity's own views do not reach.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Searches depth first and returns the first WebView found, or null.
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return roots.firstNotNullOfOrNull(::find)
    }
}
