package com.jalritec.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.jalritec.app.data.Api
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
import com.jalritec.app.data.OfflineState
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderRating
import com.jalritec.app.data.PreferredDriver
import com.jalritec.app.data.PrivateInviteCode
import com.jalritec.app.data.ReferralBalance
import com.jalritec.app.data.Review
import com.jalritec.app.data.profilePhotoUpload
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TlenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One Retrofit client with a Gson converter, built once per view model and shared by every
     * method here. Calls that take a token send it as "Bearer <token>"; the others get their
     * header from auth().
     */
    internal val api = Retrofit.Builder().baseUrl("https://backend.example/api/v1/").addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    /**
     * Private preferences file that holds the per-customer "private_store:" keys read and written
     * below.
     */
    internal val sessionPreferences: SharedPreferences = application.getSharedPreferences("jalritec_session", Context.MODE_PRIVATE)
    /**
     * Replaced only inside the class. Observers see a new OfflineState object rather than changes
     * to one in place.
     */
    var offline: OfflineState by mutableStateOf(OfflineState())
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
    suspend fun findPreferredDrivers(token: String, query: String) = api.preferredDrivers("Bearer $token", query)
    /**
     * Any failure from the request propagates to the caller before session or offline state is
     * touched.
     */
    suspend fun saveCustomerPreferences(token: String, paymentMethod: String, driver: PreferredDriver?) {
        val saved = api.customerPreferences("Bearer $token", CustomerPreferencesUpdate(paymentMethod, driver?.id))
        val current = session
        // The result is applied only if the session still carries the token used for the request.
        // A session that changed or was cleared during the suspended call is left alone.
        if (current != null && current.token == token) {
            session = current.copy(preferences = saved)
            // The confirmation message is shown only when saveOffline reports success. The session
            // has already been updated either way.
            if (saveOffline(offline.copy(preferences = saved))) message = "Preferencias guardadas."
        }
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
    suspend fun rating(order: String, side: String): OrderRating = api.rating(auth(), order, side)

    suspend fun rating(order: String, side: String, review: Review): OrderRating = api.rating(auth(), order, side, review)

    suspend fun storeReviews(business: Long): BusinessReviews = api.reviews(business)

    suspend fun storeReviewOrder(business: Long, token: String): BusinessReviewOrder = api.reviewOrder("Bearer $token", business)

    suspend fun driverIdentification(): DriverIdentification = api.identification(auth())

    suspend fun driverIdentification(document: String): DriverIdentification = api.identification(auth(), DriverDocument(document))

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

    suspend fun privateCatalog(id: Long, query: String?, page: Int) = api.privateCatalog(auth(), id, query, page)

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

    suspend fun requestWalletTopup(amount: Long, reference: String?) { api.requestWalletTopup(auth(), DriverWalletRequest(amount, reference)) }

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
            session = current.copy(profileImageUrl = photo.imageUrl)
            message = "Foto de perfil guardada."
        }
    }

}
