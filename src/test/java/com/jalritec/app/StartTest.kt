/*
 * Runs the app once under Robolectric and records what it shows. When jalritec.api is unset, it
 * starts a Backend in-process from the seed file and points the property at it. It then launches
 * MainActivity, with a deep link if one is given, and waits for the screen to settle, putting off
 * the update prompt if it appears. Finally it prints every text in the semantics tree and draws
 * the window to a PNG. screen() and texts() collect those texts by walking each root depth-first,
 * and the finally block clears the property only when this test started the backend.
 */
package com.jalritec.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalritec.stub.Backend
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the backend stand-in in-process, or uses the one named by
 * `-Djalritec.api=…`, launches MainActivity (with the deep link of `-Djalritec.link=…`, if any),
 * prints the texts on the screen and writes a screenshot to target/jalritec-start.png. Without a
 * link it checks that Home shows the catalog.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp")
class StartTest {
    /**
     * An empty rule launches no activity, so the test launches MainActivity itself through
     * ActivityScenario with its own intent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val given = System.getProperty("jalritec.api")
        // A given address is used as passed; otherwise the address the new backend ends up on is
        // read back from baseUrl.
        val backend = if (given == null) Backend.start(0, File("stubs/backend/seed.json").readText()) else null
        backend?.let { System.setProperty("jalritec.api", it.baseUrl) }
        try {
            val link = System.getProperty("jalritec.link")
            val context = ApplicationProvider.getApplicationContext<Context>()
            val intent = Intent(context, MainActivity::class.java)
            // With a link the explicit intent becomes ACTION_VIEW carrying the link as its data,
            // as a deep link arrives; without one it stays a plain launch.
            if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
            ActivityScenario.launch<MainActivity>(intent).use { scenario ->
                println("JalriTec at ${System.getProperty("jalritec.api")}${link?.let { " with $it" } ?: ""}")
                // The update prompt, when the backend offers a newer version, is printed and then
                // put off ("Más tarde") as a user would, so the screen below can be shown.
                compose.waitUntil(60_000) { screen().let { "Agregar" in it || "Actualización disponible" in it || (link != null && it.size > 8) } }
                if ("Actualización disponible" in screen()) {
                    screen().forEach { println("  $it") }
                    compose.onNodeWithText("Más tarde").performClick()
                    println("  [Más tarde]")
                }
                // The second wait drops the prompt text, so it holds until the screen behind the
                // prompt shows. With a link, more than 8 collected texts count as loaded, since
                // the linked screen may lack "Agregar".
                compose.waitUntil(60_000) { screen().let { "Agregar" in it || (link != null && it.size > 8) } }
                // The pause lets work begun after the wait condition held finish, and waitForIdle
                // then lets Compose settle, so the printed texts and the screenshot match.
                Thread.sleep(1000)
                compose.waitForIdle()
                val texts = screen()
                texts.forEach { println("  $it") }
                // jalritec.shot overrides the output path; the default is relative to the working
                // directory.
                val shot = File(System.getProperty("jalritec.shot") ?: "target/jalritec-start.png")
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's size under the w411dp-h860dp qualifier;
                    // the NATIVE graphics mode is what makes the drawn PNG hold real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // parentFile is null for a bare file name, so mkdirs is skipped then.
                    shot.parentFile?.mkdirs()
                    shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Screenshot: ${shot.absolutePath}")
                // Only the plain launch is asserted, because a deep link may open a screen without
                // "Agregar".
                if (link == null) assertTrue("Home shows products", texts.contains("Agregar"))
            }
        } finally {
            // A backend passed in by property is left running and its property untouched.
            backend?.let {
                System.clearProperty("jalritec.api")
                it.stop()
            }
        }
    }

    /**
     * Each root is read, so a dialog such as the update prompt is included. The unmerged tree
     * keeps texts merged into buttons as separate entries.
     */
    private fun screen(): List<String> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }

    /**
     * Collects the node's Text list, which may hold several entries, plus its editable text when
     * not empty, then recurses into children in tree order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it?.takeIf(String::isNotEmpty)) } +
            node.children.flatMap { texts(it) }
}
