/*
 * The business directory of the customer shell (highlights and the searched, paged list of
 * affiliated businesses) and one business's page: its cover, gallery (view only), products,
 * reviews and the action that filters the catalog to it.
 */
package com.jalritec.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Business
import com.jalritec.app.data.BusinessGalleryPhoto
import com.jalritec.app.data.CatalogBusinessHighlight
import com.jalritec.app.data.Product
import kotlin.coroutines.cancellation.CancellationException

/** Drawn inside the shell's scrolling column. */
@Composable
fun Businesses(model: TlenViewModel, onOpen: (Business) -> Unit) {
    // Highlights load once for this model. Any failure other than cancellation turns into an empty
    // list, so the featured row is hidden rather than showing an error. Cancellation is rethrown
    // so the load stops when the screen leaves composition.
    val highlights by produceState(emptyList<CatalogBusinessHighlight>(), model) {
        value = try { model.catalogBusinessHighlights() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    BrandBanner("Negocios afiliados", "Compra en los negocios de tu zona y recibe en tu puerta.")
    // Highlights without a business are dropped, so only entries that can be opened appear in the
    // featured row.
    val featured = highlights.mapNotNull { it.business }
    if (featured.isNotEmpty()) {
        Text("Destacados", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            featured.forEach { business ->
                OutlinedCard(Modifier.width(220.dp).clickable { onOpen(business) }) {
                    BusinessImage(business)
                    Text(business.name, Modifier.padding(8.dp), fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
    Text("Todos los negocios", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // The directory is searched and paged here; model.businesses stays the shell's first page.
    var query by rememberSaveable { mutableStateOf("") }
    // page, retry and the listed results use remember and not rememberSaveable. After the activity
    // is recreated, the list reloads from page 1 for the saved query.
    var page by remember { mutableIntStateOf(1) }
    // retry is only an effect key. Incrementing it reruns the load for the same query and page.
    var retry by remember { mutableIntStateOf(0) }
    var listed by remember { mutableStateOf<List<Business>?>(null) }
    var hasNext by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // The effect restarts whenever the query, page or retry changes, and a new key cancels the
    // load still running. Typing sets page back to 1, so each keystroke starts a fresh first-page
    // search.
    LaunchedEffect(query, page, retry) {
        // Page 1 starts from null so the spinner shows and the previous query's results are not
        // merged in. Later pages keep what is listed and append to it.
        if (page == 1) listed = null
        failed = false
        // hasNext is cleared while a page loads, so "Ver más negocios" cannot request the same
        // next page twice.
        hasNext = false
        try {
            val result = model.catalogBusinesses(query, page)
            // Demo businesses are removed, and distinctBy keeps the first copy of an id. For
            // example, if page 2 repeats business 7 from page 1, it stays once, in its page-1
            // position.
            listed = (listed.orEmpty() + result.data.filterNot(Business::demo)).distinctBy(Business::id)
            // A non-null next is the only signal that another page exists.
            hasNext = result.next != null
        } catch (e: CancellationException) { throw e } catch (_: Exception) { failed = true }
    }
    // The query and page change in the same callback, so the effect runs once with both new keys
    // rather than loading the old page for the new query.
    OutlinedTextField(query, { query = it; page = 1 }, Modifier.fillMaxWidth(), label = { Text("Buscar negocios") }, singleLine = true)
    // failed is checked first. If a later page fails, the retry button appears while the
    // businesses already listed stay below it, and retrying reloads that same page.
    when {
        failed -> TextButton({ retry++ }) { Text("No se pudieron cargar los negocios. Reintentar") }
        listed == null -> CircularProgressIndicator()
        // Reached only after a successful load that found nothing. The message depends on whether
        // a search is active.
        listed.orEmpty().isEmpty() -> Text(if (query.isBlank()) "Todavía no hay negocios afiliados." else "Ningún negocio coincide con la búsqueda.")
    }
    listed.orEmpty().forEach { business ->
        OutlinedCard(Modifier.fillMaxWidth().clickable { onOpen(business) }) {
            BusinessImage(business)
            Column(Modifier.padding(12.dp)) {
                Text(business.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("${business.category} · ${business.municipality}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Hidden after a failure so that retrying is the only way to continue.
    if (hasNext && !failed) TextButton({ page++ }) { Text("Ver más negocios") }
}

@Composable
fun BusinessDetail(business: Business, model: TlenViewModel, onSelect: (Product) -> Unit, onOpenStore: (Business?) -> Unit) {
    val atlas = rememberCatalogAtlas(model)
    // Keyed on the business id, so opening another business reloads its gallery. A failure just
    // leaves an empty gallery.
    val gallery by produceState(emptyList<BusinessGalleryPhoto>(), business.id) {
        value = try { model.storeGallery(business.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    // null means still loading. A failure becomes an empty list, so the screen says the store has
    // no products instead of showing an error.
    val products by produceState<List<Product>?>(null, business.id) {
        value = try { model.storeProducts(business.id) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BusinessImage(business)
        Text(business.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
        Text("${business.category} · ${business.municipality}", style = MaterialTheme.typography.bodyMedium)
        business.welcomeMessage?.let { Text(it) }
        // Hands this business to the caller so the catalog opens filtered to it.
        Button({ onOpenStore(business) }, Modifier.fillMaxWidth()) { Text("Comprar en esta tienda") }
        BusinessGallery(gallery)
        Text("Productos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        when {
            products == null -> CircularProgressIndicator()
            products.orEmpty().isEmpty() -> Text("Esta tienda no tiene productos disponibles.")
        }
        // The favourite ids are collected once per recomposition, so each product card checks
        // membership in a set instead of scanning model.favorites.
        val favoriteIds = model.favorites.map { it.id }.toSet()
        products.orEmpty().forEach { product ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                ProductCardContent(model, product, atlas, favoriteIds, onSelect, {})
            }
        }
        // Reviews are drawn after all products and use only the business id.
        BusinessReviewPanel(business.id, model)
    }
}
