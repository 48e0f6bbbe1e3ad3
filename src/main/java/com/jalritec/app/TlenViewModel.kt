/*
 * Builds the view model's long-lived collaborators (a Retrofit client, a Room database, a catalog
 * repository over both, and an offline store) and exposes Compose state that screens observe for
 * products, cart, orders, session, businesses and driver settings. Construction restores the
 * offline state, using an empty one if reading fails, then rebuilds the cart and a customer
 * session from it in init. Properties are initialized in declaration order, so everything init
 * reads must be declared above it. Account and driver calls send the current session token as a
 * Bearer header, and nearby catalog results are written to the local catalog before being
 * returned.
 */
package com.jalritec.app

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.room.Room
import com.jalritec.app.data.AccountPasswordInput
import com.jalritec.app.data.Api
import com.jalritec.app.data.Business
import com.jalritec.app.data.CatalogCategory
import com.jalritec.app.data.CatalogRepository
import com.jalritec.app.data.CustomerPreferences
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.DemoCatalog
import com.jalritec.app.data.DriverRateCustomer
import com.jalritec.app.data.DriverRateProposal
import com.jalritec.app.data.Line
import com.jalritec.app.data.NearbyProduct
import com.jalritec.app.data.NearbyPurchaseInput
import com.jalritec.app.data.OfflineState
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Order
import com.jalritec.app.data.Page
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.app.data.PurchasePlace
import com.jalritec.app.data.Session
import com.jalritec.app.data.TlenDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// This file holds the first part of the TlenViewModel class. It covers its stored state
// (offline data, session, catalog, businesses, driver settings) and the account, preference,
// and nearby-catalog operations. The members below are declared in other parts and used here:
// fun getOffline(): OfflineState
// private fun isCustomerSessionCurrent(value: Session): Boolean
// fun saveOffline(value: OfflineState): Boolean
class TlenViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = Retrofit.Builder()
        .baseUrl("https://shop-api.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(Api::class.java)
    private val demo = DemoCatalog(app.assets)
    internal val sessionPreferences = app.getSharedPreferences("session_choices_vps", Context.MODE_PRIVATE)
    /**
     * Read once from shared preferences at construction. Only this class can change it, and while
     * it is true customerProfile reports null.
     */
    var customerSignedOut by mutableStateOf(
        sessionPreferences.getBoolean("customer_signed_out", false)
    )
        private set
    /**
     * Room uses these migrations to upgrade an older stored schema. nearbyCatalog also writes
     * through this database's catalog DAO directly.
     */
    internal val database = Room.databaseBuilder(
        app,
        TlenDatabase::class.java,
        "catalog-vps.db"
    ).addMigrations(
        Migration1(),
        Migration2(),
        Migration3(),
        Migration4(),
        Migration5(),
        Migration6()
    ).build()

    /**
     * Built on the same API client and catalog DAO the view model uses directly, with connectivity
     * passed as null.
     */
    internal val catalog = CatalogRepository(
        api = api,
        dao = database.catalog(),
        connectivity = null
    )
    var products by mutableStateOf(emptyList<Product>())
        internal set
    var cart by mutableStateOf(emptyList<Line>())
        private set
    var orders by mutableStateOf(emptyList<Order>())
        private set
    /**
     * Decodes the atlas on the IO dispatcher so callers on the main thread are not blocked.
     */
    suspend fun loadCatalogAtlas(): ImageBitmap =
        withContext(Dispatchers.IO) { demo.loadAtlas() }
    var session by mutableStateOf<Session?>(null)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var message by mutableStateOf<String?>(null)
    var businesses by mutableStateOf(emptyList<Business>())
        private set
    var loadingBusinesses by mutableStateOf(false)
        private set
    var businessesFailed by mutableStateOf(false)
        private set
    var nextPage by mutableStateOf(false)
        internal set
    var searchingCatalog by mutableStateOf(false)
        internal set
    var cachedCatalog by mutableStateOf(false)
        internal set
    /**
     * Paging cursor and active filters for catalog searches. Paging starts at page 1.
     */
    internal var page = 1
    internal var activeBusiness: Long? = null
    internal var activeQuery = ""
    internal var activeCategory: CatalogCategory? = null
    var catalogCategories by mutableStateOf(emptyList<CatalogCategory>())
        private set
    private var remoteSearch: Job? = null
    internal var localSearch: Job? = null
    private var syncJob: Job? = null
    internal val store = OfflineStore(app)
    /**
     * runCatching stops an unreadable store from failing construction, and keeps the failure so
     * init can report it.
     */
    private val restored = runCatching { store.read() }
    private val offlineState = mutableStateOf(restored.getOrElse { OfflineState() })
    private val syncing = mutableStateOf(false)
    private val registrationIssue = mutableStateOf<String?>(null)
    private var driverOrders by mutableStateOf(emptyList<Order>())
    /**
     * Limit on active driver orders, starting at 3.
     */
    private val driverActiveLimit = mutableIntStateOf(3)
    private var driverAvailabilityVersion = 0
    private var driverWorking by mutableStateOf<Boolean?>(null)
    private var driverSearchRadius by mutableStateOf<Int?>(null)
    private var driverSharesLocation by mutableStateOf(false)
    private var driverLocationReady by mutableStateOf(false)
    private val driverLocationPermissionRevision = mutableIntStateOf(0)
    private var driverShoppingList by mutableStateOf<ShoppingList?>(null)
    private var restoringDriver by mutableStateOf(false)
    private val favorites = mutableStateOf(emptyList<Favorite>())
    private var updatingFavorites by mutableStateOf(false)
    private val deliveryEstimates = app.getSharedPreferences("delivery_estimates_vps", Context.MODE_PRIVATE)
    private val serviceInProducts = mutableStateOf(
        deliveryEstimates.getBoolean("service_in_products", false)
    )
    /**
     * Hidden whenever the customer has signed out, although the profile itself stays in the
     * offline state.
     */
    val customerProfile: CustomerProfile?
        get() = offline.profile.takeUnless { customerSignedOut }

    /**
     * Uses the live session's preferences first, then the saved offline copy, then defaults, so
     * the result is never null.
     */
    val customerPreferences: CustomerPreferences
        get() = session?.preferences ?: offline.preferences ?: CustomerPreferences()

    init {
        cart = offline.savedCart ?: emptyList()
        // A saved session is restored only when the visible profile has a storage key and
        // isCustomerSessionCurrent accepts the stored session. Read errors give a null session
        // rather than failing construction.
        session = customerProfile?.storageKey?.let { key ->
            runCatching { store.readCustomerSession(key) }.getOrNull()
                ?.takeIf(::isCustomerSessionCurrent)
        }
        if (restored.isFailure) message = "No se pudo leer el almacenamiento de pedidos."
    }

    /**
     * requireNotNull throws IllegalArgumentException when no session is set, so every caller of
     * auth must already be signed in.
     */
    internal fun auth() = "Bearer ${requireNotNull(session).token}"
    suspend fun changeAccountPassword(input: AccountPasswordInput) {
        val signedIn = requireNotNull(session)
        api.changePassword("Bearer ${signedIn.token}", input)
        // The token check stops a sign-out or account switch that happened while the request was
        // suspended from being overwritten by the older session.
        if (session?.token == signedIn.token) {
            session = signedIn.copy(passwordChanged = true)
        }
    }
    suspend fun refreshCustomerPreferences(token: String) {
        val preferences = api.currentCustomerPreferences("Bearer $token")
        // Applies the result only if the session still holds the token the request used. The
        // offline copy is saved only when the preferences actually differ, which avoids a needless
        // write.
        session?.takeIf { it.token == token }?.let { current ->
            session = current.copy(preferences = preferences)
            if (offline.preferences != preferences) saveOffline(offline.copy(preferences = preferences))
        }
    }
    /**
     * Needs a signed-in session, because auth throws without one.
     */
    suspend fun driverRateCustomers(query: String, page: Int): Page<DriverRateCustomer> =
        api.driverRateCustomers(auth(), query, page)
    suspend fun proposeDriverRate(customer: Long, amount: Long) {
        api.proposeDriverRate(auth(), customer, DriverRateProposal(amount))
    }

    /**
     * Sends only the point's coordinates and no authorization header, so it works without a
     * session.
     */
    suspend fun nearbyPurchasePlaces(point: Point): List<PurchasePlace> =
        api.nearbyPurchasePlaces(NearbyPurchaseInput(point.lat, point.lon))

    /**
     * Stores the fetched products in the local catalog before returning them. If the request or
     * the store call throws, the exception propagates and nothing is returned.
     */
    suspend fun nearbyCatalog(point: Point): List<Product> {
        val products = api.nearbyCatalog(NearbyPurchaseInput(point.lat, point.lon))
            .map(NearbyProduct::product)
        database.catalog().store(products)
        return products
    }
}
