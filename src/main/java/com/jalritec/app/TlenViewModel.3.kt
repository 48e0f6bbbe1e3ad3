/*
 * Holds Compose-observable state for driver, catalog and customer screens and runs network calls
 * through a Retrofit Api built once per instance. Driver settings calls save a value remotely,
 * then reload the driver order list so it matches the new setting. Catalog search filters the
 * offline catalog off the main thread and publishes results only if that search is still the
 * current one. Both customer login paths end by handing a server Session to the session-keeping
 * code, and store must be assigned before a Google login runs.
 */
package com.jalritec.app

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.jalritec.app.data.Api
import com.jalritec.app.data.CatalogCategory
import com.jalritec.app.data.CustomerLogin
import com.jalritec.app.data.CustomerProfile
import com.jalritec.app.data.DriverLocationSharing
import com.jalritec.app.data.DriverSearchRadius
import com.jalritec.app.data.DriverShoppingList
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.OfflineStore
import com.jalritec.app.data.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TlenViewModel(application: Application) : AndroidViewModel(application) {
    private val api = Retrofit.Builder()
        .baseUrl("https://api.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)

    lateinit var store: OfflineStore

    var driverLocationReady by mutableStateOf(false)
        private set
    /**
     * Each call to driverLocationPermissionChanged bumps this counter, so Compose readers of it
     * run again even though the permission itself is not kept here.
     */
    var driverLocationPermissionRevision by mutableIntStateOf(0)
        private set

    fun driverLocationPermissionChanged() {
        driverLocationPermissionRevision++
    }

    fun setDriverLocationSharing(shared: Boolean) = task {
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

    var driverShoppingList by mutableStateOf<DriverShoppingList?>(null)
        private set

    var restoringDriver by mutableStateOf(false)
        private set

    /**
     * Kept so a new search can cancel the previous one before it publishes.
     */
    private var remoteSearch: Job? = null

    private var localSearch: Job? = null

    private var activeQuery: String? = null
    private var activeBusiness: Long? = null
    private var activeCategory: CatalogCategory? = null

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
                        (category == null || product.categoryName in acceptedNames) &&
                        (businessId == null || product.businessId == businessId) &&
                        (normalizedQuery.isBlank() || product.name.lowercase().contains(normalizedQuery))
                    }
                    .sortedBy { it.price }
            }
            // A newer searchLocal overwrites the active fields and cancels this job first, so only
            // the latest search writes products and clears searchingCatalog.
            if (activeQuery == query && activeBusiness == businessId && activeCategory == category && localSearch?.isActive == true) {
                products = matches
                cachedCatalog = matches.isNotEmpty()
                searchingCatalog = false
            }
        }
    }

    fun customerLogin(identifier: String, password: String) = task {
        val profile = api.customerLogin(CustomerLogin(identifier, password))
        login(profile)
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
                phone = existing?.phone.takeIf { existing?.accountId == null },
                accountId = existing?.accountId
            )
        )
        keepCustomerSession(customerProfile(profile, deviceKey), profile)
    }

    private fun customerProfile(profile: Session, deviceKey: String): CustomerProfile {
        // Throws IllegalArgumentException when the session carries no profile.
        val customer = requireNotNull(profile.profile)
        return CustomerProfile(
            phone = customer.phone,
            name = customer.name,
            address = customer.address,
            deviceKey = deviceKey,
            termsAccepted = customer.terms,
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

}
