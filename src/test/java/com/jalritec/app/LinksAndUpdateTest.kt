/*
 * Launches MainActivity itself through ActivityScenario to check deep links and the update prompt,
 * with an empty compose rule that attaches to whatever activity is running. ShellBackendRule is
 * the outer rule, so its backend is up before each launch. Each update test writes the backend's
 * update versionCode before launching: 44 must bring the prompt for version 1.1.0, while 41 must
 * not. The qualifier gives a tall 400 by 2400 dp screen.
 */
package com.jalritec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LinksAndUpdateTest {
    private val backend = ShellBackendRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(context, MainActivity::class.java)
        // setAction returns the same Intent, so the parsed link is set as its data; without a link
        // the plain launch intent is used.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
        return ActivityScenario.launch(intent)
    }

    /**
     * With present false the wait succeeds once the text is gone, not once it shows.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun aBusinessLinkOpensThatBusiness() {
        // use closes the scenario when the block ends, even if a wait fails.
        launch("jalritec://negocio/12").use {
            waitForText("Cocina de Doña Ana")
            waitForText("Comprar en esta tienda")
            waitForText("Sancocho")
        }
    }

    @Test
    fun aNewerVersionIsOffered() {
        backend.backend.state.update["versionCode"] = 44
        launch().use {
            waitForText("Actualización disponible")
            compose.onNodeWithText("La versión 1.1.0 ya está disponible. Android te pedirá confirmar la instalación.").assertExists()
        }
    }

    @Test
    fun anOlderVersionIsNotOffered() {
        backend.backend.state.update["versionCode"] = 41
        launch().use {
            waitForText("Leche entera")
            // Absence cannot be waited for, so a fixed pause and an idle give the update check
            // time to answer before asserting nothing was shown.
            Thread.sleep(1500)
            compose.waitForIdle()
            compose.onNodeWithText("Actualización disponible").assertDoesNotExist()
        }
    }
}
