/*
 * Drives MainActivity's home shell in Robolectric against a local Backend server seeded from
 * stubs/backend/seed.json and reshaped for each test. ShellBackendRule starts that server and
 * publishes its URL in the jalritec.api system property. The rule chain puts the backend rule
 * inside TestName and outside the compose rule, so the method name is known when the seed is
 * shaped and the property is set before the activity starts. Tests act through on-screen text and
 * read the activity's TlenViewModel to check list sizes and basket counts.
 */
package com.jalritec.app

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.jalritec.app.domain.money
import com.jalritec.stub.Backend
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The stand-in, started before the activity and pointed at through `jalritec.api`. */
class ShellBackendRule(private val configure: (Backend) -> Unit = {}) : ExternalResource() {
    // Assigned in before(). A test may replace it with a restarted server, and after() then stops
    // whichever one is current.
    lateinit var backend: Backend
    override fun before() {
        // Port 0 is passed here; the store-row test later starts a new server on the port this one
        // reports.
        backend = Backend.start(0, File("stubs/backend/seed.json").readText())
        // The test's changes are made after the seed loads and before the URL is published, so
        // they are in place before the activity, started later in the chain, makes its first
        // request.
        configure(backend)
        System.setProperty("jalritec.api", backend.baseUrl)
    }
    override fun after() {
        // Cleared so this server's address does not carry over into a later test.
        System.clearProperty("jalritec.api")
        backend.stop()
    }
}

/**
 * Waits up to 15 s until the presence of any node with exactly this text equals present. With
 * present = false it waits for the text to disappear; on timeout waitUntil throws and the test
 * fails.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, present: Boolean = true) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class CatalogShellTest {
    private val test = TestName()
    private val backend = ShellBackendRule {
        // No update prompt over the shell; 45 more catalog products make a second page.
        it.state.update["versionCode"] = 42
        // Ids 500 to 544, named Galleta 1 to Galleta 45. The catalog test expects 40 products
        // after the first page and 55 after one more.
        repeat(45) { i -> it.state.products[500L + i] = com.jalritec.stub.Product(500L + i, "Galleta ${i + 1}", 3, 5000) }
        // 21 colmados, the last in Moca, make a second page of businesses.
        repeat(21) { i -> it.state.businesses[900L + i] = com.jalritec.stub.Business(900L + i, "Colmado ${i + 1}", "Colmado", if (i == 20) "Moca" else "Santiago") }
        // The store row's test starts the app with the stand-in down.
        if (test.methodName == "businessOpensFromTheListAndItsStoreFiltersHome") it.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(test).around(backend).around(compose)

    /**
     * Returns the TlenViewModel scoped to the running activity, so assertions read the state its
     * screens show.
     */
    private fun vm() = ViewModelProvider(compose.activity)[TlenViewModel::class.java]

    @Test
    fun homeShowsTheCatalogAndSearchCategoryAndNextPageChangeIt() {
        compose.waitForText("Leche entera")
        compose.onNodeWithText("Acetaminofén").assertExists()
        compose.onNodeWithText("Sancocho").assertDoesNotExist()
        // The first page holds 40 products.
        assertEquals(40, vm().products.size)

        compose.onNode(hasSetTextAction()).performTextInput("leche")
        // Waiting for a non-matching product to disappear first makes sure the next checks see the
        // filtered list, not the initial one.
        compose.waitForText("Arroz selecto", present = false)
        compose.waitForText("Leche entera")
        compose.onNodeWithText("Yogur natural").assertDoesNotExist()

        // The query is cleared so that only the category filters the next list.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Farmacia").performClick()
        compose.waitForText("Leche entera", present = false)
        compose.waitForText("Acetaminofén")

        // Todas drops the category filter and brings back the full catalog.
        compose.onNodeWithText("Todas").performClick()
        compose.waitForText("Leche entera")
        // The button sits below the product rows, so the lazy list is scrolled to it before the
        // click.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Ver más productos"))
        compose.onNodeWithText("Ver más productos").performClick()
        // The second page adds 15 products: 40 + 15 = 55.
        compose.waitUntil(15_000) { vm().products.size == 55 }
        // Galleta 45 is one of the rows added by the backend rule, and it must now be reachable in
        // the list.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Galleta 45"))
    }

    @Test
    fun businessOpensFromTheListAndItsStoreFiltersHome() {
        // The rule stopped the backend for this test, so the store list fails and shows its retry
        // row.
        compose.waitForText("No se pudieron cargar las tiendas. Reintentar")
        // The new server reuses the stopped one's port and replaces the rule's server, so after()
        // stops it.
        backend.backend = Backend.start(backend.backend.port, File("stubs/backend/seed.json").readText())
        compose.onNodeWithText("No se pudieron cargar las tiendas. Reintentar").performClick()
        compose.waitForText("Supermercado El Faro")
        // The first of the nodes carrying this label is taken.
        compose.onAllNodesWithText("Negocios").onFirst().performClick()
        compose.waitForText("Farmacia Central")
        compose.onAllNodesWithText("Supermercado El Faro").onFirst().performClick()
        compose.waitForText("Comprar en esta tienda")
        compose.waitForText("Habichuelas rojas")
        // Opening the store from its detail filters home to that store's products: the pharmacy
        // item leaves and the milk stays.
        compose.onNodeWithText("Comprar en esta tienda").performClick()
        compose.waitForText("Productos de Supermercado El Faro")
        compose.waitForText("Acetaminofén", present = false)
        compose.waitForText("Leche entera")
    }

    @Test
    fun businessSearchNarrowsTheDirectoryAndMoreShowsTheNextPage() {
        compose.waitForText("Leche entera")
        compose.onAllNodesWithText("Negocios").onFirst().performClick()
        // Business rows show their type and city joined by a middle dot, which is how the Moca
        // colmado is recognised below.
        compose.waitForText("Supermercado · Santo Domingo Este")
        compose.onNode(hasSetTextAction() and hasText("Buscar negocios")).performTextInput("colmado")
        compose.waitForText("Supermercado · Santo Domingo Este", present = false)
        // The 21 matching colmados do not fit one page, so the more button shows and the last one
        // is still hidden.
        compose.waitForText("Ver más negocios")
        compose.onNodeWithText("Colmado · Moca").assertDoesNotExist()
        // Scrolled into view first, since the button follows the rows.
        compose.onNodeWithText("Ver más negocios").performScrollTo().performClick()
        compose.waitForText("Colmado · Moca")
    }

    @Test
    fun anAddedProductShowsInTheBasketBar() {
        compose.waitForText("Leche entera")
        // Looked up by name so that its price and count come from the view model.
        val milk = vm().products.first { it.name == "Leche entera" }
        // The first Agregar must belong to the milk row; the count check at the end confirms it.
        compose.onAllNodesWithText("Agregar").onFirst().performClick()
        compose.onNodeWithText("+").performClick()
        // The basket bar shows two units at the display price, computed the way the app does with
        // its serviceInProducts flag.
        compose.waitForText(money(2 * milk.displayPrice(vm().serviceInProducts)))
        assertEquals(2, vm().count(milk))
    }
}
