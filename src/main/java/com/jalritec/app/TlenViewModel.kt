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
import android.net.Uri
import com.jalritec.app.data.BusinessReviewOrder
import com.jalritec.app.data.BusinessReviews
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.CustomerPreferencesUpdate
import com.jalritec.app.data.CustomerReputation
import com.jalritec.app.data.DriverActivity
import com.jalritec.app.data.DriverDocument
import com.jalritec.app.data.DriverIdentification
import com.jalritec.app.data.DriverOffer
import com.jalritec.app.data.DriverProfile
import com.jalritec.app.data.DriverProfileUpdate
import com.jalritec.app.data.DriverRatingNotice
import com.jalritec.app.data.DriverWalletRequest
import com.jalritec.app.data.DriverWalletState
import com.jalritec.app.data.LoyaltyBalance
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.PrivateInviteCode
import com.jalritec.app.data.ReferralBalance
import com.jalritec.app.data.Review
import com.jalritec.app.data.profilePhotoUpload
import androidx.lifecycle.viewModelScope
import com.jalritec.app.data.DriverLocationSharing
import com.jalritec.app.data.DriverSearchRadius
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.data.GoogleCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalritec.app.data.CustomerProfileUpdate
import com.jalritec.app.data.QueuedOrder
import retrofit2.HttpException
import java.util.UUID
import com.jalritec.app.data.DriverWorking
import com.jalritec.app.data.BusinessGalleryPhoto
import com.jalritec.app.data.CatalogBusinessHighlight
import com.jalritec.app.data.DriverPriceAdjustment
import java.io.IOException
import org.json.JSONObject
import com.google.gson.JsonParseException
import com.jalritec.app.data.DeliveryEstimate
import com.jalritec.app.data.DeliveryEstimateInput
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.OrderReceipt
import com.jalritec.app.data.StaffRegister
import kotlinx.coroutines.cancelAndJoin
import com.jalritec.app.data.apiBaseUrl

class TlenViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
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
        ProductMigration1To2(),
        ProductMigration2To3(),
        ProductMigration3To4(),
        ProductMigration4To5(),
        ProductMigration5To6(),
        ProductMigration6To7()
    ).build()

    /**
     * Built on the same API client and catalog DAO the view model uses directly, with the demo
     * catalog as the offline sample.
     */
    internal val catalog = CatalogRepository(
        api = api,
        cache = database.catalog(),
        demo = demo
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
    internal var activeQuery: String? = null
    internal var activeCategory: CatalogCategory? = null
    var catalogCategories by mutableStateOf(emptyList<CatalogCategory>())
        private set
    /**
     * Kept so a new search can cancel the previous one before it publishes.
     */
    private var remoteSearch: Job? = null
    internal var localSearch: Job? = null
    private var syncJob: Job? = null
    internal val store = OfflineStore(app)
    /**
     * runCatching stops an unreadable store from failing construction, and keeps the failure so
     * init can report it.
     */
    private val restored = runCatching { store.read() }
    /**
     * Replaced only inside the class. Observers see a new OfflineState object rather than changes
     * to one in place.
     */
    var offline: OfflineState by mutableStateOf(restored.getOrElse { OfflineState() })
        private set
    var syncing by mutableStateOf(false)
        internal set
    var registrationIssue by mutableStateOf<String?>(null)
        internal set
    /**
     * Unlike the driver fields below, this list has a public setter, so callers can replace it
     * directly.
     */
    var driverOrders by mutableStateOf<List<DriverOffer>>(emptyList())
    /**
     * Starts at 1 until code inside the class assigns another value. The int-specialised state
     * holder avoids boxing the Int.
     */
    var driverActiveLimit by mutableIntStateOf(1)
        private set
    /**
     * Starts as null, which is a third state separate from false, until code inside the class
     * assigns it.
     */
    var driverWorking by mutableStateOf<Boolean?>(null)
        private set
    var driverSearchRadius by mutableStateOf<Int?>(null)
        private set
    var driverSharesLocation by mutableStateOf(true)
        private set
    // Bumped on every availability change so that stale driver order polls are discarded.
    private var driverAvailabilityVersion = 0
    var driverLocationReady by mutableStateOf(false)
        private set
    /**
     * Each call to driverLocationPermissionChanged bumps this counter, so Compose readers of it
     * run again even though the permission itself is not kept here.
     */
    var driverLocationPermissionRevision by mutableIntStateOf(0)
        private set
    var driverShoppingList by mutableStateOf<DriverShoppingList?>(null)
        private set

    var restoringDriver by mutableStateOf(false)
        internal set
    /**
     * Observable list that only loadFavorites replaces, and only while the token it loaded with is
     * still current.
     */
    var favorites: List<Product> by mutableStateOf(emptyList())
        private set

    var updatingFavorites by mutableStateOf(false)
        private set
    private val deliveryEstimates = app.getSharedPreferences("jalritec_delivery_estimates", 0)
    /**
     * Starts as true until an estimate reporting a service mode has been stored. The setter is
     * private, so only deliveryEstimate changes it.
     */
    var serviceInProducts by mutableStateOf(deliveryEstimates.getBoolean("service_in_products", true)); private set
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
        cart = offline.savedCart ?: offline.cart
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
            session = signedIn.copy(passwordConfigured = true)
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

    suspend fun searchPreferredDrivers(token: String, query: String) = api.preferredDrivers("Bearer $token", query)
    /**
     * A failure from the request is returned as a Failure before session or offline state is
     * touched.
     */
    suspend fun saveCustomerPreferences(token: String, paymentMethod: String?, driver: Long?): AppActionResult<CustomerPreferences> {
        val saved = contactResult { api.customerPreferences("Bearer $token", CustomerPreferencesUpdate(paymentMethod, driver)) }
            .getOrElse { return AppActionResult.Failure(AppActionResult.Error((it as? HttpException)?.serverMessage() ?: "No se pudieron guardar las preferencias.")) }
        val current = session
        // The result is applied only if the session still carries the token used for the request.
        // A session that changed or was cleared during the suspended call is left alone.
        if (current != null && current.token == token) {
            session = current.copy(preferences = saved)
            // The confirmation message is shown only when saveOffline reports success. The session
            // has already been updated either way.
            if (saveOffline(offline.copy(preferences = saved))) message = "Preferencias guardadas."
        }
        return AppActionResult.Success(saved)
    }

    /**
     * Returns the same client instance, exposed only through its OrderContactApi type.
     */
    internal fun getOrderContactApi(): OrderContactApi = api

    suspend fun loyaltyBalance(token: String): LoyaltyBalance = api.loyalty("Bearer $token")

    suspend fun paymentMethods(): List<String> = api.paymentMethods().methods

    suspend fun referralBalance(token: String): ReferralBalance = api.referrals("Bearer $token")

    /**
     * Reads the rating for one side of an order. The overload below submits a review instead. Both
     * authenticate through auth() rather than through a token argument.
     */
    suspend fun rating(order: String, side: String): OrderRating = requireNotNull(api.rating(auth(), order, side))

    suspend fun rating(order: String, side: String, review: Review): OrderRating = api.rating(auth(), order, side, review)

    // The customer rates the business of an order; the driver rates the customer of an offer.
    suspend fun orderRating(order: String) = rating(order, "business")

    suspend fun rateOrder(order: String, review: Review) = rating(order, "business", review)

    suspend fun reviewOrder(order: DriverOffer) = rating(order.id, "customer")

    suspend fun rateOrder(order: DriverOffer, review: Review) = rating(order.id, "customer", review)

    suspend fun storeReviews(business: Long): BusinessReviews = api.reviews(business)

    suspend fun storeReviewOrder(business: Long, token: String): BusinessReviewOrder = api.reviewOrder("Bearer $token", business)

    suspend fun driverIdentification(): DriverIdentification = api.identification(auth())

    suspend fun driverIdentification(document: String): DriverIdentification = api.identification(auth(), DriverDocument(document))

    suspend fun saveDriverIdentification(document: String) = driverIdentification(document)

    suspend fun driverProfile(): DriverProfile = api.driverProfile(auth())

    suspend fun ratingNotices(token: String): List<DriverRatingNotice> = api.ratingNotices("Bearer $token")

    suspend fun ratingNotice(token: String, id: Long): DriverRatingNotice = api.ratingNotice("Bearer $token", id)

    suspend fun readRatingNotice(token: String, id: Long) { api.readRatingNotice("Bearer $token", id) }

    /**
     * Leaving out page requests the first page. The days, from and to values are passed through
     * unchanged and may be null.
     */
    suspend fun driverAnalytics(days: Int?, from: String?, to: String?, page: Int = 1): DriverActivity = api.driverAnalytics(auth(), days, from, to, page)

    suspend fun privateBusinesses() = api.privateBusinesses(auth())

    suspend fun joinPrivateBusiness(code: String) = api.joinPrivateBusiness(auth(), PrivateInviteCode(code))

    suspend fun businessInvitation(code: String) = api.businessInvitation(code)

    suspend fun privateBusiness(id: Long) = api.privateBusiness(auth(), id)

    suspend fun privateCatalog(id: Long, query: String?, page: Int) = api.privateCatalog(auth(), id, query.orEmpty(), page)

    suspend fun privateOrders(id: Long, page: Int) = api.privateOrders(auth(), id, page)

    suspend fun privateReceipt(id: Long, order: String) = api.privateReceipt(auth(), id, order)

    /**
     * The purchase is recorded only after the request returns without throwing. also still returns
     * the server's response to the caller.
     */
    suspend fun privateSubmit(id: Long, key: String, payload: Checkout) = api.privateOrder(auth(), id, key, payload).also {
        ShoppingReminders.recordPurchase(getApplication<Application>())
    }

    // Stored per customer; 0 means no business is remembered.
    fun lastPrivateBusiness(): Long? = customerProfile?.storageKey?.let {
        // Any value of 0 or less becomes null, and so does a customer without a storage key. For
        // example, a stored 42 returns 42, while a missing key falls back to 0 and returns null.
        sessionPreferences.getLong("private_store:$it", 0L).takeIf { id -> id > 0 }
    }

    /**
     * Passing null stores 0, which lastPrivateBusiness reads back as null. Nothing is written when
     * there is no customer storage key. apply() saves to disk asynchronously.
     */
    fun rememberPrivateBusiness(id: Long?) {
        customerProfile?.storageKey?.let { sessionPreferences.edit().putLong("private_store:$it", id ?: 0L).apply() }
    }

    suspend fun driverWallet(): DriverWalletState = api.driverWallet(auth())

    suspend fun requestWalletTopup(amount: Long, reference: String?) { api.requestWalletTopup(auth(), DriverWalletRequest(amount, reference.orEmpty())) }

    /**
     * Only the pending amount from the balance response is returned.
     */
    suspend fun driverBalance(token: String): Long =
        api.driverBalance("Bearer $token").pending

    suspend fun updateDriverProfile(form: DriverProfileUpdate): DriverProfile =
        api.driverProfile(auth(), form)

    /**
     * The image is read through the application's content resolver into an upload part, and the
     * profile returned by the server is handed back.
     */
    suspend fun updateDriverPhoto(uri: Uri): DriverProfile {
        val part = profilePhotoUpload(getApplication<Application>().contentResolver, uri)
        return api.driverProfilePhoto(auth(), part)
    }

    suspend fun customerReputation(token: String): CustomerReputation =
        api.customerReputation("Bearer $token")

    suspend fun updateCustomerPhoto(token: String, uri: Uri) {
        val part = profilePhotoUpload(getApplication<Application>().contentResolver, uri)
        val photo = api.customerPhoto("Bearer $token", part)
        val current = session
        // This uses the same stale-token guard as saveCustomerPreferences. Only the image URL in
        // the session changes, and the message is set only when the session is updated.
        if (current != null && current.token == token) {
            session = current.copy(customerImageUrl = photo.imageUrl)
            message = "Foto de perfil guardada."
        }
    }

    /*
     * Holds Compose-observable state for driver, catalog and customer screens and runs network calls
     * through a Retrofit Api built once per instance. Driver settings calls save a value remotely,
     * then reload the driver order list so it matches the new setting. Catalog search filters the
     * offline catalog off the main thread and publishes results only if that search is still the
     * current one. Both customer login paths end by handing a server Session to the session-keeping
     * code.
     */

    fun driverLocationPermissionChanged() {
        driverLocationPermissionRevision++
    }

    var driverLocationSharing: Boolean
        get() = driverSharesLocation
        set(shared) = task {
            val status = api.setDriverLocationSharing(auth(), DriverLocationSharing(shared))
            driverSharesLocation = status.shared
            // The service is stopped only when sharing is off and no search radius is set, so it keeps
            // running while a radius remains.
            if (!driverSharesLocation && driverSearchRadius == null) DriverLocationService.stop(getApplication())
            showDriverOrders(api.driverOrders(auth()))
        }

    fun setDriverSearchRadius(km: Int) = task {
        val response = api.driverSearchRadius(auth(), DriverSearchRadius(km))
        driverSearchRadius = response.radius
        showDriverOrders(api.driverOrders(auth()))
        // A null radius from the server means the filter is off; a radius of 5 gives "Radio de
        // búsqueda guardado · 5 km".
        message = response.radius?.let { "Radio de búsqueda guardado · $it km" }
            ?: "Filtro por distancia desactivado."
    }

    suspend fun loadCatalogCategories() {
        try {
            catalogCategories = api.catalogCategories()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Las categorías son opcionales; un fallo al cargarlas se ignora.
        }
    }

    // Nombre de la categoría y de todas sus subcategorías, recorriendo el árbol a lo ancho.
    fun categoryNames(category: CatalogCategory): List<String> {
        // ids is both the work queue and the visited set. With A(1) having children B(2) and C(3),
        // and C having D(4), ids becomes [1,2,3,4] and names [A,B,C,D]. The !in check stops
        // repeats and loops.
        val ids = mutableListOf(category.id)
        val names = mutableListOf(category.name)
        var index = 0
        while (index < ids.size) {
            catalogCategories
                .filter { it.parentId == ids[index] }
                .forEach { child ->
                    if (child.id !in ids) {
                        ids += child.id
                        names += child.name
                    }
                }
            index++
        }
        return names
    }

    fun searchLocal(query: String, businessId: Long?, category: CatalogCategory? = null) {
        activeQuery = query
        activeBusiness = businessId
        activeCategory = category
        searchingCatalog = true
        cachedCatalog = false
        nextPage = false
        remoteSearch?.cancel()
        localSearch?.cancel()
        // The accepted names are fixed when the search starts, from the categories loaded at that
        // moment.
        val acceptedNames = category?.let(::categoryNames).orEmpty()
        // Products are cleared right away, so results from the previous search are not shown while
        // this one runs.
        products = emptyList()
        localSearch = viewModelScope.launch {
            val normalizedQuery = query.trim().lowercase()
            val matches = withContext(Dispatchers.Default) {
                offline.catalog
                    .filter { product ->
                        (category == null || product.category in acceptedNames) &&
                        (businessId == null || product.businessId == businessId) &&
                        (normalizedQuery.isBlank() || product.name.lowercase().contains(normalizedQuery))
                    }
                    .sortedBy { it.estimated }
            }
            // A newer searchLocal overwrites the active fields and cancels this job first, so only
            // the latest search writes products and clears searchingCatalog.
            if (activeQuery == query && activeBusiness == businessId && activeCategory == category && localSearch?.isActive == true) {
                searchLocal(category, this@TlenViewModel, query, businessId, acceptedNames, matches)
                cachedCatalog = products.isNotEmpty()
                searchingCatalog = false
            }
        }
    }

    fun customerLogin(identifier: String, password: String) = task {
        performCustomerLogin(identifier, password)
    }

    fun googleCustomerLogin(credential: GoogleCredential) = task {
        val offline = offline
        // An existing profile is reused only while offline work is queued, so that work keeps its
        // device key; otherwise a new key is made.
        val existing = offline.profile?.takeIf { offline.queue.isNotEmpty() }
        val deviceKey = existing?.deviceKey ?: store.newDeviceKey()
        val profile = api.googleCustomerLogin(
            credential.copy(
                deviceKey = deviceKey,
                expectedPhone = existing?.phone.takeIf { existing?.accountId == null },
                expectedAccountId = existing?.accountId
            )
        )
        keepCustomerSession(customerProfile(profile, deviceKey), profile)
    }

    internal fun customerProfile(profile: Session, deviceKey: String): CustomerProfile {
        // Throws IllegalArgumentException when the session carries no profile.
        val customer = requireNotNull(profile.profile)
        return CustomerProfile(
            phone = customer.phone,
            name = customer.name,
            address = customer.address,
            deviceKey = deviceKey,
            terms = customer.terms,
            accountId = customer.id,
            identityBased = customer.identityBased
        )
    }

    suspend fun googleChallenge(): String = api.googleChallenge().nonce

    /**
     * The code is sent as a Bearer token in the authorization value.
     */
    suspend fun googleLinkStatus(code: String?): Boolean =
        api.googleLinkStatus("Bearer $code").linked

    /*
     * A view model keeps the customer session, the offline store and the favorites list as Compose
     * state. Registration builds a profile and a form, calls the server, and then hands the result to
     * keepCustomerSession. keepCustomerSession saves the offline state before it activates the new
     * session and syncs pending orders. Network tasks capture the session token first and apply their
     * results only if that same token is still active, so a session switch during a call drops the
     * stale result.
     */
    fun linkGoogle(
        credential: GoogleCredential,
    ) = task {
        // The token is captured before the call, so the linked flag is applied only if that same
        // session is still active when the call returns.
        val token = session?.token
        api.googleLink(auth(), credential)
        session?.takeIf { it.token == token }?.let { session = it.copy(googleLinked = true) }
        message = "Cuenta de Google vinculada."
    }

    fun customerRegister(
        phone: String?,
        name: String,
        referralCode: String?,
        password: String?,
        google: GoogleCredential? = null,
        importGooglePhoto: Boolean = false,
        identity: String? = null,
        businessInvitation: String? = null,
    ) = task {
        // Con pedidos pendientes se conserva el perfil anterior para exigir la misma cuenta.
        val existing = offline.profile.takeIf { offline.queue.isNotEmpty() }
        // The previous device key is reused only while queued orders exist; otherwise a fresh key
        // is made.
        val key = existing?.deviceKey ?: store.newDeviceKey()
        val profile = CustomerProfile(
            phone = phone,
            name = name,
            null,
            deviceKey = key,
            terms = USE_TERMS_VERSION,
            referralCode = referralCode,
        )
        val body = customerRegistrationForm(profile).apply {
            businessInvitation?.let { addProperty("business_invitation", it) }
            password?.let { addProperty("new_password", it) }
            identity?.let { addProperty(if (it.contains('@')) "email" else "cedula", it) }
            existing?.accountId?.let { addProperty("expected_account_id", it) }
            // expected_phone is sent only when the old profile has no account id; otherwise
            // expected_account_id above identifies it.
            existing?.takeIf { it.accountId == null }
                ?.phone?.let { addProperty("expected_phone", it) }
            google?.let {
                addProperty("google_token", it.token)
                addProperty("google_nonce", it.nonce)
            }
        }
        val value = api.register(body)
        keepCustomerSession(customerProfile(value, key), value)
        // The photo is imported only if the server did not report a Google sign-in, the caller
        // asked for the import and the credential has a photo URL.
        if (!value.googleSignIn) google?.googlePhotoUrl
            ?.takeIf { importGooglePhoto }
            ?.let { pictureUrl ->
                if (session?.token == value.token) {
                    val imported = contactResult { uploadCustomerPhoto(pictureUrl, value) }
                    // The token is checked again after the upload, because the session may have
                    // changed while it ran.
                    session?.takeIf { it.token == value.token }?.let {
                        if (imported.isSuccess) {
                            session = it.copy(customerImageUrl = imported.getOrThrow().imageUrl)
                        }
                        if (imported.isFailure) message = "Cuenta creada. Puedes volver a agregar tu foto desde Mi cuenta."
                    }
                }
            }
    }

    private fun customerDeviceKey(
        phone: String,
    ): String? {
        // A different phone is refused while orders are queued; a null result tells the caller to
        // stop.
        if (offline.profile?.phone != null &&
            offline.profile?.phone != phone &&
            offline.queue.isNotEmpty()) {
            message = "Entra con el teléfono anterior para resolver los pedidos pendientes antes de cambiar de cuenta."
            return null
        }
        return offline.profile?.takeIf { it.phone == phone }?.deviceKey
            ?: store.newDeviceKey()
    }

    internal fun keepCustomerSession(
        profile: CustomerProfile,
        value: Session,
    ) {
        val previous = offline.profile
        // Account ids are compared when both are known. Otherwise both profiles must be
        // phone-based with equal phones: a previous "555" and a new "555" match.
        val sameAccount = previous != null && if (
            previous.accountId != null && profile.accountId != null
        ) {
            previous.accountId == profile.accountId
        } else {
            !previous.identityBased && !profile.identityBased &&
                previous.phone != null && previous.phone == profile.phone
        }
        val queue = offline.queue.map { order ->
            val message = "Revisa este pedido antes de enviarlo."
            // For a different account, each queued order is flagged unless it already has an
            // issue, and the receipts are dropped below.
            if (sameAccount) order else order.copy(issue = order.issue ?: message)
        }
        // La sesión nueva solo se activa si el estado offline se guardó con éxito.
        if (!saveOffline(offline.copy(
                profile = profile,
                queue = queue,
                receipts = if (sameAccount) offline.receipts else emptyList(),
                preferences = value.preferences,
            ))) return
        // The old session is cleared before the new one is activated, and syncPending runs last so
        // it uses the new session.
        clearSession()
        markCustomerConnected()
        activateCustomerSession(value)
        message = "Sesión iniciada."
        syncPending()
    }

    private fun isCustomerSessionCurrent(value: Session) =
        "customer" in value.roles &&
            value.token.isNotBlank() &&
            (value.expiresAt ?: Long.MAX_VALUE) > System.currentTimeMillis() / 1000

    fun hasCustomerSession() = customerProfile != null && session?.let { isCustomerSessionCurrent(it) } == true

    suspend fun loadFavorites(
        token: String?,
    ) {
        // Skips a load while another is running, or when the given token no longer matches the
        // session.
        if (updatingFavorites || session?.token != token) return
        updatingFavorites = true
        try {
            val loaded = contactResult { api.customerFavorites("Bearer $token") }
            if (loaded.isSuccess && session?.token == token) favorites = loaded.getOrThrow()
        } finally {
            if (session?.token == token) updatingFavorites = false
        }
    }

    /*
     * Holds the customer and driver state behind the app's screens. It calls the server through a
     * Retrofit Api, keeps the profile, cart and pending-order queue in OfflineStore, and keeps a
     * customer sign-out flag in shared preferences. Orders go into the offline queue first.
     * syncPending then registers the customer, checks the session and sends each unflagged order,
     * saving delivered ids and per-order issues. Async results apply only while the token captured at
     * launch is still current, and the syncing flag keeps syncs one at a time and blocks queue edits
     * while one runs.
     */
    /**
     * Adds the product to favorites, or removes it if its id is already there. updatingFavorites
     * allows one request at a time; activateCustomerSession resets it when the token changes,
     * which is why finally resets it only for the same token. Without a customer session it calls
     * account instead.
     */
    fun toggleFavorite(product: Product, account: () -> Unit) {
        val token = session?.token?.takeIf { hasCustomerSession() } ?: return account()
        if (updatingFavorites) return
        updatingFavorites = true
        viewModelScope.launch {
            try {
                // Decided inside the coroutine, so it reflects favorites when the request starts.
                val removing = favorites.any { it.id == product.id }
                contactResult { updateFavorite(removing, this@TlenViewModel, token, product) }.onSuccess {
                    // Results only apply while the same session is still active.
                    if (session?.token == token) {
                        // Removing drops every entry with that id, while adding puts the product
                        // first in the list.
                        favorites = if (removing) favorites.filterNot { it.id == product.id }
                        else listOf(product) + favorites
                    }
                }.onFailure { error ->
                    if (session?.token == token) {
                        message = (error as? HttpException)?.serverMessage()
                            ?: "No se pudo guardar el favorito. Intenta de nuevo."
                    }
                }
            } finally {
                if (session?.token == token) updatingFavorites = false
            }
        }
    }

    /**
     * A different token clears favorites and the in-flight flag, so the previous account's state
     * is not carried over. The session is written to the store under the profile's storageKey only
     * when it has an expiry, and runCatching swallows a write failure.
     */
    private fun activateCustomerSession(value: Session) {
        if (session?.token != value.token) {
            favorites = emptyList()
            updatingFavorites = false
        }
        session = value
        if (value.expiresAt != null) customerProfile?.storageKey?.let {
            runCatching { store.writeCustomerSession(it, value) }
        }
    }

    /**
     * Clears the sign-out flag in memory and in preferences. It also clears registrationIssue,
     * which otherwise makes syncPending return at once.
     */
    private fun markCustomerConnected() {
        customerSignedOut = false
        sessionPreferences.edit().putBoolean("customer_signed_out", false).apply()
        registrationIssue = null
    }

    /**
     * Identity-based profiles are updated on the server and then saved offline. Phone-based
     * profiles are rebuilt locally with a device key derived from the phone, then synced as a
     * profile edit.
     */
    fun saveProfile(phone: String?, name: String, address: Point?, referralCode: String? = null) {
        val profile = customerProfile
        if (profile?.identityBased == true) {
            task {
                val signedIn = requireNotNull(session)
                val authorization = "Bearer ${signedIn.token}"
                api.updateCustomerProfile(authorization, CustomerProfileUpdate(name, phone, address))
                // No confirmation is shown if the session changed during the request or the
                // offline write failed.
                if (session?.token != signedIn.token || !saveOffline(
                        offline.copy(profile = profile.copy(name = name, phone = phone, address = address))
                    )
                ) return@task
                message = "Datos guardados."
            }
            return
        }
        // A phone-based profile needs a phone, so a null phone saves nothing.
        phone ?: return
        val deviceKey = customerDeviceKey(phone) ?: return
        // Receipts and preferences are kept only when the phone is unchanged; a new number starts
        // with none.
        val keptReceipts = if (offline.profile?.phone == phone) offline.receipts else emptyList()
        val keptPreferences = if (offline.profile?.phone == phone) offline.preferences else null
        val nextProfile = CustomerProfile(
            phone,
            name,
            address,
            deviceKey,
            USE_TERMS_VERSION,
            referralCode
        )
        if (!saveOffline(offline.copy(
            profile = nextProfile,
            receipts = keptReceipts,
            preferences = keptPreferences
        ))) return
        // With no session, the following syncPending skips the profile check under the old token
        // and adopts the session returned by registration.
        clearSession()
        markCustomerConnected()
        message = "Datos guardados en este teléfono."
        syncPending(profileEdit = true)
    }

    fun queueOrder(checkout: Checkout) {
        if (!hasCustomerSession()) {
            message = "Inicia sesión para continuar con tu pedido."
            return
        }
        // The queue holds at most 50 orders; further ones are refused until pending ones are dealt
        // with.
        if (offline.queue.size >= 50) {
            message = "Revisa los pedidos pendientes antes de guardar otro."
            return
        }
        // The random id is how discard, revise and sync find this entry.
        val queued = QueuedOrder(UUID.randomUUID().toString(), checkout)
        // Appends the order and empties the cart in one save; the in-memory cart is cleared only
        // if that save succeeds.
        if (!saveOffline(offline.copy(
            queue = offline.queue + queued,
            cart = emptyList()
        ))) return
        cart = emptyList()
        ShoppingReminders.recordPurchase(getApplication<Application>())
        message = "Pedido guardado en el teléfono. Pendiente de recepción."
        syncPending()
    }

    fun discardPending(id: String) {
        // Queue edits wait until no sync is running, so they do not race the sync's final write of
        // the queue.
        if (syncing) return
        if (offline.queue.none { it.id == id }) return
        if (saveOffline(offline.copy(queue = offline.queue.filterNot { order -> order.id == id }))) {
            message = "Pedido pendiente eliminado."
        }
    }

    fun revisePending(id: String, checkout: Checkout): Boolean {
        if (!hasCustomerSession()) {
            message = "Inicia sesión para continuar con tu pedido."
            return false
        }
        if (syncing) return false
        // Only orders flagged with an issue can be revised. Clearing the issue lets the next sync
        // send them again.
        if (offline.queue.none { order -> order.id == id && order.issue != null }) return false
        val queue = offline.queue.map { order ->
            if (order.id == id) order.copy(checkout = checkout, issue = null) else order
        }
        if (!saveOffline(offline.copy(queue = queue))) return false
        message = "Cambios guardados. Pendiente de recepción."
        syncPending()
        return true
    }

    /**
     * With MANUFACTURER "Acme" and MODEL "X1" the device becomes "Acme X1". A model that already
     * starts with the maker, ignoring case, is kept as it is. The result is trimmed and cut to 100
     * characters.
     */
    private fun customerRegistrationForm(profile: CustomerProfile): JsonObject {
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val named = if (model.startsWith(manufacturer, ignoreCase = true)) model
        else "$manufacturer $model"
        val withDevice = profile.copy(
            deviceModel = named.trim().take(100)
        )
        return Gson().toJsonTree(withDevice).asJsonObject
    }

    fun syncPending(profileEdit: Boolean = false) {
        val profile = customerProfile ?: return
        if (syncing) return
        if (registrationIssue != null) return
        // A session that no longer counts as a customer session is dropped first.
        if (session != null && !hasCustomerSession()) clearSession()
        // With a session in place, nothing runs when every queued order is flagged, including an
        // empty queue, where all is true.
        if (session != null && offline.queue.all { it.issue != null }) return
        syncing = true
        syncJob = viewModelScope.launch {
            try {
                val delivered = mutableListOf<String>()
                val skipped = mutableListOf<Pair<String, String>>()
                val signedIn = session
                val authorization = signedIn?.let { "Bearer ${it.token}" }
                val activeToken = signedIn?.token
                // The token is checked with a profile update only for edits or sessions with an
                // expiry. A 401 or 403 clears the session and stops the sync; any other failure
                // counts as still active.
                if (signedIn != null
                    && (profileEdit || signedIn.expiresAt != null)
                ) {
                    val sessionIsActive = authorization != null && runCatching {
                        api.updateCustomerProfile(
                            authorization,
                            CustomerProfileUpdate(profile.name, profile.phone, profile.address)
                        )
                    }.fold(
                        onSuccess = { true },
                        onFailure = { error ->
                            val rejected = error is HttpException
                                    && (error.code() == 401 || error.code() == 403)
                            if (rejected) clearSession()
                            !rejected
                        }
                    )
                    if (!sessionIsActive) return@launch
                }
                // Registration always runs and returns the session to adopt. The result is dropped
                // if the session changed during the call.
                val offlineSynced = api.register(customerRegistrationForm(profile))
                if (activeToken != session?.token) return@launch
                activateCustomerSession(offlineSynced)
                val starting = offline
                val startingQueue = starting.queue
                // Walks the queue as read before sending; orders added during the loop wait for
                // the next sync.
                for (order in startingQueue) {
                    if (order.issue != null) continue
                    // On 401 or 403 the session is cleared and the sync stops without saving.
                    // Other 4xx codes except 408 and 429 flag the order with the server message.
                    // 408, 429, 5xx and non-HTTP errors flag it "Sin conexión". For example, 422
                    // gives the server message and 503 gives "Sin conexión". The queued id names the
                    // request, so a retry of the same order cannot place it twice.
                    runCatching { api.submit("Bearer ${offlineSynced.token}", order.id, order.checkout) }
                        .onSuccess { delivered += order.id }
                        .onFailure { error ->
                            val httpProblem = error as? HttpException
                            if (httpProblem != null && (
                                httpProblem.code() == 401 || httpProblem.code() == 403
                            )) {
                                clearSession()
                                return@launch
                            }
                            skipped += if (
                                httpProblem != null
                                && httpProblem.code() != 408
                                && httpProblem.code() != 429
                                && httpProblem.code() < 500
                            ) {
                                order.id to (httpProblem.serverMessage()
                                    ?: "El pedido no puede enviarse. Revísalo desde Pedidos.")
                            } else {
                                order.id to "Sin conexión"
                            }
                        }
                }
                // Re-reads the queue so that orders queued meanwhile survive. Issues are matched
                // by id from skipped, and delivered orders are removed. Nothing is saved if the
                // session adopted above was replaced meanwhile.
                val latest = offline
                if (offlineSynced.token != session?.token) return@launch
                val unchanged = latest.queue.map { order ->
                    val issue = skipped.firstOrNull { row -> row.first == order.id }?.second
                    if (issue == null) order else order.copy(issue = issue)
                }
                // The profile takes the server's phone and account kind. If the server returns no
                // phone, the profile is set to null. The profile being synced stands in when none
                // is stored.
                val synced = offlineSynced.profile
                if (!saveOffline(
                    latest.copy(
                        phone = synced?.phone,
                        profile = synced?.phone?.let { phone ->
                            (latest.profile ?: profile)
                                .copy(
                                    phone = phone,
                                    identityBased = synced.identityBased
                                )
                        },
                        queue = unchanged.filter { order -> order.id !in delivered }
                    )
                )) return@launch
                if (!profileEdit && skipped.isEmpty()) message = "Teléfono registrado."
                // The order list is refreshed quietly only when at least one order went through.
                if (delivered.isNotEmpty()) contactResult { pollOrderStatuses(driver = false) }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not swallow it.
                throw error
            } catch (error: Exception) {
                if (error is HttpException
                    && (error.code() == 401 || error.code() == 403)
                ) {
                    clearSession()
                } else if (error is HttpException
                    && error.code() != 408 && error.code() != 429 && error.code() < 500
                ) {
                    // Client errors other than 408 and 429 set registrationIssue, which stops
                    // later syncs until markCustomerConnected clears it.
                    registrationIssue = error.serverMessage()
                        ?: "El teléfono no puede registrarse ahora. Revisa los datos e inténtalo más tarde."
                } else if (!profileEdit) {
                    message = "Sin conexión. Se enviará cuando vuelva."
                }
            } finally {
                // Runs on every exit, including the early returns, so later syncs are not blocked.
                syncing = false
            }
        }
    }

    /**
     * Copies the page's driver flags into state. Only working == false pauses offer alerts, so
     * null leaves them running. The active-order limit defaults to 3. Offers and active orders are
     * merged keeping the first entry per id, so an offer wins over an active order with the same
     * id.
     */
    internal fun showDriverOrders(page: Page<DriverOffer>) {
        driverWorking = page.working
        driverSearchRadius = page.searchRadius
        driverSharesLocation = page.sharesLocation
        driverLocationReady = page.locationReady
        DeliveryAlertService.setOffersPaused(
            getApplication<Application>(),
            page.working == false
        )
        driverActiveLimit = page.activeOrderLimit ?: 3
        driverOrders = (page.data + (page.activeOrders ?: emptyList())).distinctBy { order -> order.id }
    }

    /*
     * Connects the driver and customer order screens to a Retrofit HTTP API. Action methods run their
     * calls inside task blocks, while pollOrderStatuses suspends and returns id-to-status maps. Polls
     * capture the session first and re-check its token and busy after each request, returning null
     * when either changed. Availability changes bump driverAvailabilityVersion so a driver poll
     * started before a toggle is dropped rather than overwriting the newer list.
     */
    fun refreshDriverOrders() = task {
        showDriverOrders(api.driverOrders(auth()))
    }

    fun setDriverWorking(working: Boolean) = task {
        // Incremented before the request, so any poll already in flight finds a version mismatch.
        driverAvailabilityVersion += 1
        val state = api.setDriverWorking(auth(), DriverWorking(working))
        driverWorking = state.working
        DeliveryAlertService.setOffersPaused(getApplication(), !state.working)
        if (!state.working) {
            DriverLocationService.stop(getApplication())
            // Offers still open to drivers disappear locally at once when going off duty, before
            // the reloaded page arrives.
            driverOrders = driverOrders.filterNot { it.status == "available_driver" }
        }
        showDriverOrders(api.driverOrders(auth()))
    }

    suspend fun pollOrderStatuses(driver: Boolean): Map<String, String>? {
        val captured = session ?: return null
        if (busy) return null
        return try {
            val header = "Bearer ${captured.token}"
            if (driver) {
                val profile = api.driverSession(header)
                // Only the token is compared, so the role update just below does not make later
                // checks treat this poll as stale.
                if (session?.token != captured.token || busy) return null
                if (profile.roles != captured.roles) session = captured.copy(roles = profile.roles)
                if ("driver_approved" !in profile.roles) {
                    DeliveryAlertService.stop(getApplication())
                    driverOrders = emptyList()
                    // An empty map rather than null: the session is still valid but there are no
                    // driver orders to track.
                    return emptyMap()
                }
                val version = driverAvailabilityVersion
                val page = api.driverOrders(header)
                // Example: a toggle during the request moves the version from 3 to 4, and the poll
                // that captured 3 returns null.
                if (session?.token != captured.token || busy || version != driverAvailabilityVersion) return null
                showDriverOrders(page)
                page.data.associate { it.id to it.status }
            } else {
                val loaded = api.orders(header).data
                // Here the whole session is compared, so a changed roles value also discards the
                // result.
                if (session != captured || busy) return null
                orders = loaded
                loaded.associate { it.id to it.status }
            }
        } catch (error: HttpException) {
            // Only an error for the still-current token clears the session; the error is rethrown
            // either way.
            if (session?.token == captured.token && (error.code() == 401 || (driver && error.code() == 403))) {
                clearSession()
                if (driver) message = "Tu sesión ya no está activa. Inicia sesión de nuevo."
            }
            throw error
        }
    }

    fun acceptDriverOrder(id: String, onAccepted: (DriverOffer) -> Unit) = task {
        val accepted = try {
            api.accept(auth(), id)
        } catch (error: HttpException) {
            // A 404 removes only the open offer with this id, leaving an order already taken by
            // this driver.
            if (error.code() == 404) driverOrders = driverOrders.filterNot { it.id == id && it.status == "available_driver" }
            if (error.code() == 409) {
                contactResult { showDriverOrders(api.driverOrders(auth())) }
            }
            throw error
        }
        // distinctBy keeps the first occurrence, so the accepted copy replaces any older entry
        // with the same id.
        driverOrders = (listOf(accepted) + driverOrders).distinctBy { it.id }
        onAccepted(accepted)
        message = "Pedido aceptado."
    }

    fun openDriverShoppingList(id: String) = task {
        driverShoppingList = api.driverShoppingList(auth(), id)
    }

    fun closeDriverShoppingList() { driverShoppingList = null }

    fun checkedShoppingItems(list: DriverShoppingList): Set<Long> {
        val key = shoppingChecklistKey(list) ?: return emptySet()
        // Stored values that do not parse as Long are skipped, and a list without a key yields an
        // empty set.
        return sessionPreferences.getStringSet(key, emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()
    }

    /*
     * Wraps the marketplace REST API, reached through a Retrofit client, and keeps the results in
     * view-model state: driver order steps and price changes, catalog search with paging, business
     * listings and store lookups. Search remembers the active query, business and category, so a later
     * "more" call can only extend that same search, and each new search cancels the previous remote
     * job. Driver price updates are dropped if the session token changed while the request was in
     * flight. Offline snapshots are written to the store before the in-memory copy is replaced.
     */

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

    // Records arrival first, then delivery; see FinishDriverStep.kt.
    fun finishDriverStep(order: DriverOffer, arrived: Boolean) = task { finishDriverStep(arrived, order) }

    /**
     * Writes to the store first, so if the write throws, offline keeps its old value and the
     * failure message is shown; the result reports whether the write succeeded.
     */
    private fun saveOffline(value: OfflineState): Boolean = runCatching {
        store.write(value)
        offline = value
    }.onFailure { message = CouldNotSaveMessage }.isSuccess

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
            searchCatalog(category, this@TlenViewModel, query, requestedPage, businessId)
        }
    }

    internal fun combineCatalog(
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
        message = "No se pudo abrir la tienda. Verifica tu conexión."
        null
    } catch (_: HttpException) {
        message = "La tienda no está disponible."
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

    /*
     * Holds the app's shopping cart and delivery-fee state for the UI, using a Retrofit API client and
     * the local database's catalog. deliveryEstimate writes fetched estimates to shared preferences,
     * and cachedDeliveryEstimate and serviceInProducts read them back, so a fresh cached value exists
     * only after a fetch. Every cart edit from add, remove, custom and quantity goes through
     * changeCart, which persists the new lines offline before replacing cart. Staff logins run inside
     * task and pass the API result to activateDriver.
     */
    suspend fun refreshServiceMode() {
        // The last known service mode stays when the estimate can't be fetched.
        try {
            // With null business, origin and destination this asks for the independent estimate.
            // The also-block then updates serviceInProducts and, because origin is null, caches a
            // non-round-trip fee under "independent".
            deliveryEstimate(null, null, null)
        } catch (e: IOException) {
        } catch (e: HttpException) {
        } catch (e: JsonParseException) {
        }
    }
    fun cachedDeliveryEstimate(businessId: Long?): DeliveryEstimate? {
        // Estimates are cached per business, or under "independent" for local orders.
        val key = businessId?.toString() ?: "independent"
        if (deliveryEstimates.contains(key)) {
            // A stored rate of -1 marks an absent commission, so any negative value reads back as
            // null.
            val rate = deliveryEstimates.getInt("$key.rate", -1).takeIf { it >= 0 }
            return DeliveryEstimate(
                deliveryEstimates.getLong(key, 0),
                rate
            )
        }
        // Falls back to the business's delivery value with no rate. With a null businessId nothing
        // matches, so the result is null.
        val business = businesses.firstOrNull { businessId != null && it.id == businessId } ?: return null
        return DeliveryEstimate(business.delivery, null)
    }
    suspend fun deliveryEstimate(
        businessId: Long?,
        origin: Point?,
        destination: Point?,
        productIds: List<Long> = emptyList()
    ) = api.deliveryEstimate(DeliveryEstimateInput(businessId, origin, destination, productIds)).also {
        // Only estimates without a business decide the service mode. For example, serviceMode
        // "product" sets true and any other non-null mode sets false.
        if (businessId == null && it.serviceMode != null) {
            serviceInProducts = it.serviceMode == "product"
            deliveryEstimates.edit().putBoolean("service_in_products", serviceInProducts).apply()
        }
        // Only fees computed without an origin and not for a round trip are cached, so each key
        // holds a base fee. A null customCommission is stored as -1.
        if (origin == null && it.deliveryMode != "round_trip" && it.fee != null) {
            val key = businessId?.toString() ?: "independent"
            deliveryEstimates.edit().putLong(key, it.fee).putInt("$key.rate", it.customCommission ?: -1).apply()
        }
    }

    // Products without a business and without a stored id match their cart line by demo image.
    private fun cartIndex(product: Product) = cart.indexOfFirst {
        it.product == product.id || (product.businessId == null && it.businessId == null &&
            product.demoImage != null && it.demoImage == product.demoImage)
    }

    fun count(product: Product) = cart.getOrNull(cartIndex(product))?.quantity ?: 0

    suspend fun cartProducts(lines: List<Line>): List<Product> {
        val ids = lines.mapNotNull { it.product }.distinct()
        val cached = if (ids.isEmpty()) emptyList() else database.catalog().productsById(ids)
        // distinctBy keeps the first occurrence, so an in-memory product wins over a database copy
        // with the same id.
        return (products + cached).distinctBy { it.id }
    }

    fun add(product: Product, units: Int = 1): Boolean {
        if (units !in 1..50) return false
        // All lines must share the product's businessId and purchaseBusinessId, so one cart never
        // mixes sellers or purchase sources.
        if (cart.any { it.businessId != product.businessId }) {
            message = "Completa tu carrito actual antes de comprar en otro negocio."; return false
        }
        if (cart.any { it.purchaseBusinessId != product.purchaseBusinessId }) {
            message = "Completa por separado los pedidos locales o de distintos establecimientos."; return false
        }
        // The limit counts units already in the cart: with 48 present, adding 3 gives 51 and is
        // refused.
        if (count(product) + units > 50) { message = "Puedes elegir hasta 50 unidades por producto."; return false }
        val index = cartIndex(product)
        if (index >= 0) {
            // A product already in the cart grows its existing line instead of gaining a second
            // one.
            quantity(index, cart[index].quantity + units)
            return true
        }
        // The 30-line limit applies only when a new line would be added.
        if (cart.size >= 30) { message = "Alcanzaste el límite del carrito."; return false }
        return changeCart(cart + Line(
            product.id.takeIf { it > 0 },
            product.name,
            null,
            units,
            product.demoImage,
            product.businessId,
            product.purchaseBusinessId,
            product.purchaseBusinessName
        ))
    }

    fun remove(product: Product) {
        val index = cartIndex(product)
        // Reaching 0 removes the line through quantity. A product that is not in the cart is
        // ignored.
        if (index >= 0) quantity(index, cart[index].quantity - 1)
    }

    private fun changeCart(lines: List<Line>): Boolean {
        // cart changes only after saveOffline succeeds, which keeps memory and offline state in
        // step.
        if (!saveOffline(offline.copy(cart = lines))) return false
        cart = lines
        return true
    }

    fun custom(name: String, price: Long) {
        // Custom lines carry their own price and no business, so they are refused while any
        // business line is in the cart.
        if (cart.any { it.businessId != null || it.purchaseBusinessId != null }) {
            message = "Completa primero el pedido del negocio."; return
        }
        if (cart.size >= 30) { message = "Alcanzaste el límite del carrito."; return }
        changeCart(cart + Line(null, name, price, 1))
    }

    fun quantity(index: Int, value: Int) {
        // Out-of-range values are silently ignored. 0 removes the line at index, and any other
        // value replaces that line's quantity.
        if (value !in 0..50) return
        changeCart(if (value == 0) cart.filterIndexed { lineIndex, _ -> lineIndex != index }
            else cart.mapIndexed { lineIndex, line -> if (lineIndex == index) line.copy(quantity = value) else line })
    }

    fun driverLogin(form: StaffLogin) = task { activateDriver(api.staffLogin(form)) }

    fun googleDriverLogin(credential: GoogleCredential) = task {
        // The role is set to "driver" whatever the credential carried.
        activateDriver(api.googleStaffLogin(credential.copy(mode = "driver")))
    }

    /*
     * Runs the driver sign-up and activation flow, order lookups, logout and session teardown for the
     * view model. User actions go through task, which refuses to start while another runs, clears the
     * message and resets busy when its coroutine ends. Driver sessions are written to the offline
     * store on the IO dispatcher before being held in memory. Logout marks the customer signed out and
     * cancels syncJob before clearSession wipes customer and driver state, and only then asks the
     * server to revoke the token.
     */

    /**
     * The session is kept first, so an unapproved account stays signed in; driver orders are
     * fetched and shown only when roles contain "driver_approved".
     */
    private suspend fun activateDriver(value: Session) {
        keepDriverSession(value)
        if ("driver_approved" !in value.roles) { message = "Cuenta pendiente de aprobación."; return }
        showDriverOrders(api.driverOrders(auth()))
    }
    fun driverRegister(form: StaffRegister) = task {
        // If registration throws, the confirmation message is never set, but task still resets
        // busy.
        keepDriverSession(api.staffRegister(form.copy(terms = USE_TERMS_VERSION)))
        message = "Solicitud enviada. Tu cuenta queda pendiente de aprobación."
    }
    /**
     * Passing null clears the budget; the result of saveOffline is ignored.
     */
    fun changeBudget(cents: Long?) { saveOffline(offline.copy(budgetCents = cents)) }
    fun logout() = task {
        // Captured before clearSession nulls session, so revocation can still be sent afterwards.
        val token = session?.let { "Bearer ${it.token}" }
        customerSignedOut = true; sessionPreferences.edit().putBoolean("customer_signed_out", true).apply()
        // cancelAndJoin waits until the sync has stopped, so it cannot write into state that is
        // being cleared; a failing removal is swallowed.
        syncJob?.cancelAndJoin(); registrationIssue = null; runCatching { store.removeCustomerSession() }
        // removeStored is false because the stored customer session was removed just above.
        clearSession(removeStored = false); message = "Sesión cerrada en este teléfono."
        if (token == null) return@task
        // Network errors are ignored; a 401 means the token is already invalid, so only other HTTP
        // codes change the message.
        try { api.logout(token) }
        catch (_: IOException) { }
        catch (error: HttpException) {
            if (error.code() != 401) message = "Sesión cerrada en este teléfono. El servidor no confirmó la revocación."
        }
    }
    /**
     * Unlike orderDetails, failures propagate to the caller.
     */
    suspend fun customerOrders(group: String, page: Int): Page<Order> = api.orders(auth(), group, page)
    suspend fun orderDetails(id: String): OrderReceipt? {
        // Null means no session, a network error or an HTTP error alike.
        val active = session?.token ?: return null
        return try { api.order("Bearer $active", id) } catch (_: IOException) { null } catch (_: HttpException) { null }
    }
    private suspend fun keepDriverSession(value: Session) {
        // A storage error becomes a failed Result instead of throwing, and session is set either
        // way.
        val kept = withContext(Dispatchers.IO) { runCatching { store.writeDriverSession(value) } }
        session = value
        if (kept.isFailure) message = "La sesión está activa, pero el teléfono no pudo guardarla."
    }

    /**
     * Resets every per-account field to its signed-out value and stops alerts and reminders; by
     * default it also deletes the stored customer session, ignoring failures.
     */
    internal fun clearSession(removeStored: Boolean = true) {
        DeliveryAlertService.stop(getApplication())
        ShoppingReminders.setSignedIn(getApplication(), false)
        session = null; favorites = emptyList(); updatingFavorites = false
        orders = emptyList(); driverOrders = emptyList()
        driverWorking = null; driverSearchRadius = null; driverLocationReady = false
        driverSharesLocation = false; driverShoppingList = null
        if (removeStored) runCatching { store.removeCustomerSession() }
    }

    private fun task(block: suspend () -> Unit) {
        // A second call while one runs is dropped, not queued.
        if (busy) return
        busy = true; message = null
        // runTask turns failures into messages and resets busy even when block throws or is
        // cancelled.
        viewModelScope.launch { runTask(this@TlenViewModel, block) }
    }
}
