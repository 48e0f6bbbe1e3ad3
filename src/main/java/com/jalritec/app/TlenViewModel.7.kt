/*
 * Wraps the marketplace REST API, reached through a Retrofit client, and keeps the results in
 * view-model state: driver order steps and price changes, catalog search with paging, business
 * listings and store lookups. Search remembers the active query, business and category, so a later
 * "more" call can only extend that same search, and each new search cancels the previous remote
 * job. Driver price updates are dropped if the session token changed while the request was in
 * flight. Offline snapshots are written to the store before the in-memory copy is replaced. The
 * lateinit database, store and preferences must be assigned before any method that reads them
 * runs.
 */
package com.jalritec.app

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalritec.app.data.Api
import com.jalritec.app.data.Business
import com.jalritec.app.data.BusinessGalleryPhoto
import com.jalritec.app.data.CatalogBusinessHighlight
import com.jalritec.app.data.CatalogCategory
import com.jalritec.app.data.CatalogRepository
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.data.DriverPriceAdjustment
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.data.OfflineState
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Page
import com.jalritec.app.data.Product
import com.jalritec.app.data.TlenDatabase
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// This part of the TlenViewModel class covers saving shopping checklists,
// driver orders and prices, search and catalog loading, and store lookups.
// Members used here but declared in other parts of the class:
//   val session: Session?
//   fun setMessage(s: String)
//   var businesses: List<Business> (private set)
//   var loadingBusinesses: Boolean (private set)
//   var businessesFailed: Boolean (private set)
//   val nextPage: Boolean
//   var searchingCatalog: Boolean
//   var offline: OfflineState (private set)
//   var driverOrders: List<DriverOffer>
//   var driverShoppingList: DriverShoppingList? (private set)
//   fun searchLocal(query: String, businessId: Long?, category: CatalogCategory?)
//   private fun task(block: suspend () -> Unit)
class TlenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One Retrofit client per view model; Gson turns the JSON bodies into the data classes that
     * Api returns.
     */
    val api = Retrofit.Builder()
        .baseUrl("https://market.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    lateinit var database: TlenDatabase
        private set
    lateinit var store: OfflineStore
        private set
    lateinit var catalog: CatalogRepository
        private set
    lateinit var sessionPreferences: SharedPreferences
        private set
    /**
     * Handle of the in-flight remote search; each new search cancels it, so only the newest
     * request keeps running.
     */
    private var remoteSearch: Job? = null
    var activeBusiness: Long? = null
        private set
    var activeCategory: CatalogCategory? = null
        private set
    /**
     * Last page requested: a "more" search asks for page + 1 and any other search restarts at 1.
     */
    var page = 0
        private set
    var activeQuery: String? = null
        private set

    fun saveShoppingChecklist(list: DriverShoppingList, checked: Set<Long>) {
        // A list without an order id or driver id gets no key, and then nothing is saved.
        val key = shoppingChecklistKey(list) ?: return
        // Ids are stored as strings because preferences only hold string sets, and apply writes in
        // the background. Example: ids {3, 7} for order "A1" and driver 9 are saved under
        // "shopping_checklist:A1:9" as {"3", "7"}.
        sessionPreferences.edit()
            .putStringSet(key, checked.map(Long::toString).toSet())
            .apply()
    }

    private fun shoppingChecklistKey(list: DriverShoppingList): String? {
        val order = list.orderId ?: return null
        val driver = list.driverId ?: return null
        return "shopping_checklist:$order:$driver"
    }

    suspend fun adjustDriverPrice(
        order: String,
        item: Long,
        adjustment: DriverPriceAdjustment
    ) {
        // Throws IllegalArgumentException when no session is active.
        val activeSession = requireNotNull(session)
        val token = activeSession.token
        val updated = api.adjustDriverPrice(
            "Bearer $token",
            order,
            item,
            adjustment
        )
        // If the session changed during the request, the response is discarded so it cannot
        // overwrite another session's state.
        if (session?.token != token) return
        if (driverShoppingList?.orderId == order) {
            driverShoppingList = updated
        }
        // Only total and purchase are copied into the matching order; all other fields stay as
        // they were.
        driverOrders = driverOrders.map { value ->
            if (value.id == order) {
                value.copy(total = updated.total, purchase = updated.purchase)
            } else value
        }
    }

    fun finishDriverStep(order: DriverOffer, arrived: Boolean) {
        task {
            // The snapshot is taken before the network call, and every field except the profile
            // and the driver queue is carried over from it unchanged.
            val previous = offline
            val updatedOrders = api.completeMyDriverOfferStep(order.id, order.servicePhase())
                .filterNot(DriverOffer::isSimulatedDonation)
            driverOrders = updatedOrders
            // With arrived true, pending orders become 0 and the phase becomes "ready". Otherwise
            // the pending count is the number of returned orders and the phase is "delivery".
            // Pending delivery and shopping are cleared in both cases, and the finished order is
            // removed from the queue.
            saveOffline(
                OfflineState(
                    applyNativeRegistrationProfile(
                        previous.profile.copy(
                            pendingDriverOrders = if (arrived) 0 else updatedOrders.size,
                            pendingDelivery = null,
                            pendingShopping = null,
                            offlinePhase = if (arrived) "ready" else "delivery"
                        )
                    ),
                    previous.cart,
                    previous.driverQueue.filterNot { it.id == order.id },
                    previous.bankAccounts,
                    previous.bankTransactions,
                    previous.pendingTransfers
                )
            )
            setMessage(if (arrived) "Has entregado la orden." else "Llevarás la compra al cliente.")
        }
    }

    /**
     * Writes to the store first, so if the write throws, offline keeps its old value and the
     * failure message is shown; the result reports whether the write succeeded.
     */
    private fun saveOffline(value: OfflineState): Boolean = runCatching {
        store.write(value)
        offline = value
    }.onFailure { setMessage(CouldNotSaveMessage) }.isSuccess

    private companion object {
        const val CouldNotSaveMessage = "No se pudo guardar en el teléfono."
    }
    /**
     * Returns the "message" field of the error body, or null when the body is missing, is not JSON
     * or has no such key.
     */
    private fun HttpException.serverMessage() = runCatching {
        JSONObject(response()?.errorBody()?.string().orEmpty()).getString("message")
    }.getOrNull()

    fun search(query: String, businessId: Long?, more: Boolean = false, category: CatalogCategory? = null) {
        val sameSearch = query == activeQuery && businessId == activeBusiness &&
            category == activeCategory
        // A "more" request is ignored while a search is running, when there is no next page, or
        // when any parameter changed. Example: on page 2 of the same search with nextPage true, it
        // requests page 3.
        if (more && (searchingCatalog || !nextPage || !sameSearch)) return
        val requestedPage = if (more) page + 1 else 1
        // Local results are shown at once, but only when the search parameters change.
        if (!sameSearch) searchLocal(query, businessId, category)
        activeQuery = query
        activeBusiness = businessId
        activeCategory = category
        remoteSearch?.cancel()
        searchingCatalog = true
        remoteSearch = viewModelScope.launch {
            searchCatalogRemote(category, query, requestedPage, businessId)
        }
    }

    private fun combineCatalog(
        remote: List<Product>,
        local: List<Product>
    ): List<Product> {
        val demoTiles = remote.mapNotNull(Product::demoImage).toSet()
        // Local products whose demo image already appears among the remote ones are skipped.
        val mixedCatalog = remote + local.filterNot { it.demoImage in demoTiles }
        // distinctBy keeps the first item for each id, so a remote product wins over a local one
        // with the same id.
        return mixedCatalog.distinctBy(Product::id)
    }

    fun loadBusinesses() {
        // Stops a second load from starting while one is already running.
        if (loadingBusinesses) return
        loadingBusinesses = true
        businessesFailed = false
        viewModelScope.launch {
            try {
                // Demo businesses are dropped, and for duplicate ids the first entry is kept.
                businesses = api.businesses().data
                    .filterNot(Business::demo)
                    .distinctBy(Business::id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                businessesFailed = true
            } finally {
                // The finally block clears the flag after success, failure and cancellation alike.
                loadingBusinesses = false
            }
        }
    }

    suspend fun catalogBusinessHighlights(): List<CatalogBusinessHighlight> =
        api.catalogBusinessHighlights()

    suspend fun catalogBusinesses(query: String, page: Int): Page<Business> =
        api.businesses(query.takeIf(String::isNotBlank), page)

    suspend fun openBusiness(id: Long): Business? = try {
        // A response with a different id is treated as not found and returns null with no message.
        // Network errors and HTTP errors each set their own message, and any other exception
        // propagates to the caller.
        api.business(id).takeIf { it.id == id }
    } catch (_: IOException) {
        setMessage("No se pudo abrir la tienda. Verifica tu conexión.")
        null
    } catch (_: HttpException) {
        setMessage("La tienda no está disponible.")
        null
    }

    suspend fun storeProducts(id: Long): List<Product> {
        // Keeps products owned by this store, plus products with no owner whose purchase store is
        // this one. Since && binds tighter than ||, the null check only limits the second case.
        // The kept products are cached in the database before they are returned, and a database
        // error throws before anything is returned.
        val products = api.storeProducts(id).data.filter { it.businessId == id || it.businessId == null && it.purchaseBusinessId == id }
        database.catalog().store(products)
        return products
    }

    suspend fun storeGallery(id: Long): List<BusinessGalleryPhoto> = api.storeGallery(id)
}
