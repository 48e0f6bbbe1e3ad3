/*
 * Runs the customer's Account tab of MainActivity against a local Backend server. It covers
 * sign-in and sign-out, the theme switch, registration from a referral link, profile and payment
 * preferences, and joining a private store from an invitation link and ordering there. Each test
 * wipes the app's files, starts a fresh seeded server and points jalritec.api at it. It then
 * launches the activity itself through ActivityScenario, so a deep-link intent can be passed,
 * while the empty compose rule only finds and waits on nodes. Helpers wait for a node before
 * acting on it and click through the semantics action, and a timeout prints the whole semantics
 * tree before failing.
 */
package com.jalritec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalritec.stub.Backend
import com.jalritec.stub.Invitation
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The customer's Account tab as MainActivity shows it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CustomerAccountTest {
    /**
     * An empty rule: it hosts no activity and attaches to whatever launch() starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var backend: Backend
    private var scenario: ActivityScenario<MainActivity>? = null
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun start() {
        // The app's offline store (profile, stored session) starts empty in every test.
        context.filesDir.deleteRecursively()
        // A new server for each test, so accounts, tokens, invitations and orders start from the
        // seed.
        backend = Backend.start(port = 0, seed = File("stubs/backend/seed.json").readText())
        backend.state.update["versionCode"] = 0 // no update dialog over the screen
        System.setProperty("jalritec.api", backend.baseUrl)
    }

    @After
    fun stop() {
        // Null when the test never launched the activity.
        scenario?.close()
        backend.stop()
    }

    private fun launch(link: String? = null) {
        val intent = Intent(context, MainActivity::class.java)
        // setAction returns the intent, so the data is set on the same object. Without a link the
        // intent is a plain launch.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
        // Clicked through the semantics action, which does not require the tab to be reported as
        // displayed.
        node(hasText("Cuenta") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // A session left by an earlier test in this JVM is closed first.
        compose.waitForIdle()
        // Only a visible sign-out button means a session is open. The check runs once after idling
        // and does not wait.
        if (compose.onAllNodes(hasText("Cerrar sesión") and hasClickAction()).fetchSemanticsNodes().isNotEmpty()) {
            button("Cerrar sesión").click()
            waitUntil { compose.onAllNodes(hasText("Cerrar sesión")).fetchSemanticsNodes().isEmpty() }
        }
    }

    /**
     * Waits for at least one match and returns the first, so several matches do not fail the way
     * onNode would.
     */
    private fun node(matcher: androidx.compose.ui.test.SemanticsMatcher): SemanticsNodeInteraction {
        waitUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    /**
     * Scrolling is tried first and its failure ignored, because a node outside a scrollable
     * container cannot be scrolled to. The click then goes through the OnClick semantics action.
     */
    private fun SemanticsNodeInteraction.click() = apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    private fun field(label: String) = node(hasText(label) and hasSetTextAction())
    private fun button(label: String) = node(hasText(label) and hasClickAction())
    /**
     * Matches by substring, so a greeting or message can be found inside longer text.
     */
    private fun waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Uses a 20 s limit. On timeout the semantics tree is printed down to depth 100, then the
     * error is rethrown so the test still fails.
     */
    private fun waitUntil(condition: () -> Boolean) = try {
        compose.waitUntil(20_000, condition)
    } catch (e: Throwable) {
        println(compose.onAllNodes(isRoot()).printToString(maxDepth = 100))
        throw e
    }

    private fun signIn(password: String = "cliente123") {
        // Each field is cleared before typing, so a second attempt does not append to the first.
        field("Teléfono, correo o cédula").performTextClearance()
        field("Teléfono, correo o cédula").performTextInput("809-555-0101")
        field("Contraseña").performTextClearance()
        field("Contraseña").performTextInput(password)
        button("Entrar").click()
    }

    @Test
    fun signInAfterAWrongPasswordThenThemeSwitchAndSignOut() {
        launch()
        signIn("mala-clave")
        waitFor("Teléfono o contraseña incorrectos.")
        signIn()
        waitFor("Hola, María Cliente")
        // The theme switch is the only toggle on the signed-in screen.
        node(isToggleable()).click()
        // The switch stores dark mode in the appearance preferences. Waiting on the stored flag,
        // not on the screen, shows it was saved.
        waitUntil { context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("dark", false) }
        button("Cerrar sesión").click()
        // Finding the identifier field again confirms that the sign-in form is back.
        field("Teléfono, correo o cédula")
        // Sign-out also ends the session on the server, so its token table must end up empty.
        waitUntil { backend.state.tokens.isEmpty() }
    }

    @Test
    fun registrationTakesTheReferralCodeOfTheDeepLink() {
        // Account 2 is the seeded customer, and its referral code goes into the link.
        val maria = backend.state.accounts.getValue(2)
        launch("jalritec://referido/${maria.referralCode}")
        // The link opens registration, and the referral field must show the code it carried.
        field("Código de referido (opcional)")
        waitFor(maria.referralCode)
        field("Teléfono dominicano").performTextInput("8295559876")
        field("Nombre completo").performTextInput("Luis Prueba")
        field("Contraseña").performTextInput("clave-segura")
        // The first toggle on the form is switched on before submitting.
        node(isToggleable()).click()
        button("Crear cuenta").click()
        waitFor("Hola, Luis Prueba")
        // The server stores the typed phone with the +1 prefix, and exactly one account must match
        // it.
        val luis = backend.state.accounts.values.single { it.phone == "+18295559876" }
        assertEquals(maria.id, luis.referredBy)
        // The pending referral kept in preferences is removed once registration has used it.
        waitUntil { context.getSharedPreferences("referral", Context.MODE_PRIVATE).getString("pending", null) == null }
    }

    @Test
    fun profileAndPreferencesAreSaved() {
        launch()
        signIn()
        waitFor("Hola, María Cliente")
        field("Nombre completo").performScrollTo().performTextClearance()
        field("Nombre completo").performTextInput("María Pérez")
        button("Guardar datos").click()
        // Waits on the server record and then on the greeting, so both the request and the screen
        // update are seen.
        waitUntil { backend.state.accounts.getValue(2).name == "María Pérez" }
        waitFor("Hola, María Pérez")
        button("Transferencia bancaria").click()
        button("Guardar preferencias").click()
        // The chosen payment option is saved on the server as bank_transfer.
        waitUntil { backend.state.accounts.getValue(2).preferredPayment == "bank_transfer" }
        // Another account's phone signs out, and the refusal shows over the sign-in form.
        field("Teléfono dominicano").performScrollTo().performTextClearance()
        field("Teléfono dominicano").performTextInput("8295550102")
        button("Guardar datos").click()
        waitFor("Ya existe una cuenta con esos datos. Inicia sesión.")
    }

    @Test
    fun privateInvitationFromItsLinkIsJoinedAndOrderedFrom() {
        val code = "INVITA2026ANA0000001"
        // Adds an invitation to business 12 under the upper-case code.
        backend.state.invitations[code] = Invitation(code, 12, "2099-12-31T00:00:00Z", false)
        // The link carries the code in lower case, so the invitation must be found regardless of
        // case.
        launch("jalritec://empresa/${code.lowercase()}")
        // Ya tengo cuenta leads the invitee to sign-in rather than registration.
        button("Ya tengo cuenta").click()
        signIn()
        waitFor("Cocina de Doña Ana")
        button("Unirme").click()
        waitFor("Bandera dominicana")
        // Joining makes customer 2 an active private customer of business 12.
        assertEquals("active", backend.state.businesses.getValue(12).privateCustomers[2L])
        // The pending invitation saved from the link is cleared once the customer has joined.
        assertNull(context.getSharedPreferences("private_invitation", Context.MODE_PRIVATE).getString("pending", null))
        // The catalog may still recompose after it loads: click once the button stays in the tree.
        waitUntil { runCatching { compose.onAllNodes(hasText("+") and hasClickAction())[0].click() }.isSuccess }
        // The order form is the catalog list's last item: scroll the list to it.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Hacer pedido"))
        button("Hacer pedido").click()
        // The order must belong to this customer and business and be flagged as a private-store
        // order.
        waitUntil { backend.state.orders.values.any { it.customerId == 2L && it.businessId == 12L && it.privateStore } }
        // A sent order switches to the business's orders.
        waitFor("Pedido #")
        // orderStatusLabel turns the server's status of the single private order into the text the
        // list shows.
        waitFor(orderStatusLabel(backend.state.orders.values.single { it.privateStore }.status))
        // The order holds only the one product added with +.
        assertTrue(backend.state.orders.values.single { it.privateStore }.items.single().name == "Bandera dominicana")
    }
}
