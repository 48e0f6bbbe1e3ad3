/*
 * Drives the driver's sign-in and profile edit end to end on MainActivity under Robolectric,
 * against a backend run by ShellBackendRule. The rule chain starts that backend, with its update
 * versionCode set to 42, before the compose rule launches the activity. The click, type and
 * waitText helpers find nodes by text and wait up to 30 seconds in the semantics tree. The test
 * changes phone, city and vehicle, expects the save to stop for the current password, and checks
 * the result twice: in the backend's account 3 and in the form after reopening it.
 */
package com.jalritec.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The driver's profile form on the Perfil page, reached from the Account tab. */
@RunWith(RobolectricTestRunner::class)
class DriverProfileTest {
    private val backend = ShellBackendRule { it.state.update["versionCode"] = 42 }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun click(text: String) {
        val matcher = hasText(text) and hasClickAction() and isEnabled()
        // Waits for a clickable, enabled node before acting, because buttons can appear late or
        // stay disabled while a request runs.
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // performScrollTo throws when the node has no scrollable ancestor, so runCatching swallows
        // that and the click still happens.
        compose.onNode(matcher).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Clears the field before typing, so prefilled values such as the phone are replaced rather
     * than appended to.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().apply { performTextClearance() }.performTextInput(text)

    private fun waitText(text: String) = compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun profileChangeSavedAndAPhoneChangeNeedsThePassword() {
        // "Cuenta" can match more than one node, so the last match is clicked.
        compose.onAllNodesWithText("Cuenta").onLast().performClick()
        click("Repartidor")
        click("Iniciar sesión")
        type("Teléfono dominicano", "8295550102")
        type("Contraseña", "repartidor-2026")
        click("Entrar")
        waitText("¡Hola, Pedro!")
        click("Perfil")
        waitText("Motocicleta")
        type("Teléfono dominicano", "8095550199")
        type("Ciudad", "Santiago")
        type("Vehículo", "Carro")
        click("Guardar perfil")
        // The first save changes the phone without a current password, so the form must ask for it
        // instead of saving.
        waitText("Confirma tu contraseña para cambiar el teléfono.")
        type("Contraseña actual", "repartidor-2026")
        click("Guardar perfil")
        waitText("Perfil guardado.")
        // getValue fails the test outright if account 3 is missing from the backend state.
        val pedro = backend.backend.state.accounts.getValue(3L)
        // The ten digits typed come back stored with a "+1" prefix, so "8095550199" becomes
        // "+18095550199".
        assertEquals("+18095550199" to "Santiago", pedro.phone to pedro.city)
        // Leaving the driver area and opening Perfil again reads the profile back.
        click("Volver a la tienda")
        click("Repartidor")
        click("Perfil")
        waitText("Santiago")
        waitText("Carro")
        waitText("8095550199")
    }
}
