/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, so Retrofit generates the
 * client that sends each request and converts the response body into the declared type. Browsing
 * calls such as the catalog, businesses, reviews and delivery estimate need no credentials.
 * Customer, private-business and driver calls take the Authorization header value as an explicit
 * argument, so callers must already hold a token and pass it on every call. Paged endpoints return
 * Page and take the page number from the caller. Because these are suspend functions, Retrofit
 * throws on a non-2xx response rather than returning a null result.
 */
package com.jalritec.app.data

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths carry no leading slash, so they resolve beneath the path of the Retrofit base URL instead
 * of replacing it. The endpoints of StaffApi and OrderContactApi come with this interface, so one
 * generated instance serves all of them.
 */
interface Api : StaffApi, OrderContactApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so catalog("shoes", 2) sends only
     * q and page, as ?q=shoes&page=2. An empty q is still sent, as q= with no value.
     */
    @GET("catalog")
    suspend fun catalog(
        @Query("q") query: String,
        @Query("page") page: Int,
        @Query("category") category: Long? = null,
        @Query("per_page") pageSize: Int? = null,
    ): Page<Product>

    /**
     * Retrofit URL-encodes the code into its path segment rather than inserting it raw.
     */
    @GET("business-invitations/{code}")
    suspend fun businessInvitation(@Path("code") code: String): PrivateInvitationPreview

    @GET("catalog/categories")
    suspend fun catalogCategories(): List<CatalogCategory>

    @GET("catalog/business-highlights")
    suspend fun catalogBusinessHighlights(): List<CatalogBusinessHighlight>

    /**
     * This call and nearbyPurchasePlaces post the same NearbyPurchaseInput body, so one point can
     * feed both the product list and the place list.
     */
    @POST("catalog/nearby")
    suspend fun nearbyCatalog(@Body point: NearbyPurchaseInput): List<NearbyProduct>

    @POST("purchase-places/nearby")
    suspend fun nearbyPurchasePlaces(@Body point: NearbyPurchaseInput): List<PurchasePlace>

    @GET("affiliated-businesses/{id}/gallery")
    suspend fun storeGallery(@Path("id") id: Long): List<BusinessGalleryPhoto>

    /**
     * With the defaults, storeProducts(7) requests the first page of business 7 and sends no q,
     * since the null query is dropped.
     */
    @GET("affiliated-businesses/{id}/products")
    suspend fun storeProducts(
        @Path("id") id: Long,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
    ): Page<Product>

    @GET("payment-methods")
    suspend fun paymentMethods(): AvailablePaymentMethods

    @GET("affiliated-businesses")
    suspend fun businesses(
        @Query("q") query: String? = null,
        @Query("page") page: Int? = null,
    ): Page<Business>

    /**
     * The key is sent as the Authorization header exactly as passed, so any scheme prefix the
     * server expects must already be part of the string. The private-business calls below all
     * follow this rule.
     */
    @GET("private-businesses")
    suspend fun privateBusinesses(
        @retrofit2.http.Header("Authorization") key: String,
    ): List<PrivateBusinessLink>

    @POST("private-businesses/join")
    suspend fun joinPrivateBusiness(
        @retrofit2.http.Header("Authorization") key: String,
        @Body invitation: PrivateInviteCode,
    ): PrivateBusinessLink

    @GET("private-businesses/{id}")
    suspend fun privateBusiness(
        @retrofit2.http.Header("Authorization") key: String,
        @Path("id") id: Long,
    ): Business

    @GET("private-businesses/{id}/catalog")
    suspend fun privateCatalog(
        @retrofit2.http.Header("Authorization") key: String,
        @Path("id") id: Long,
        @Query("q") query: String,
        @Query("page") page: Int,
    ): Page<Product>

    /**
     * The request string is the order-request id placed in the path, and the Checkout is
     * serialized as the body. submit posts the same body shape to the route outside a private
     * business.
     */
    @POST("private-businesses/{id}/order-requests/{request}")
    suspend fun privateOrder(
        @retrofit2.http.Header("Authorization") key: String,
        @Path("id") id: Long,
        @Path("request") request: String,
        @Body checkout: Checkout,
    ): Order

    @GET("private-businesses/{id}/orders/{order}")
    suspend fun privateReceipt(
        @retrofit2.http.Header("Authorization") key: String,
        @Path("id") id: Long,
        @Path("order") order: String,
    ): OrderReceipt

    @GET("private-businesses/{id}/orders")
    suspend fun privateOrders(
        @retrofit2.http.Header("Authorization") key: String,
        @Path("id") id: Long,
        @Query("page") page: Int,
    ): Page<Order>

    @GET("affiliated-businesses/{id}/review-order")
    suspend fun reviewOrder(
        @retrofit2.http.Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): BusinessReviewOrder

    @GET("affiliated-businesses/{id}/reviews")
    suspend fun reviews(@Path("id") id: Long): BusinessReviews

    @GET("affiliated-businesses/{id}")
    suspend fun business(@Path("id") id: Long): Business

    /**
     * The profile is a free-form JsonObject, so no model type here limits which fields are sent;
     * whatever the caller put in it is written as the body.
     */
    @POST("auth/customer")
    suspend fun register(@Body profile: JsonObject): Session

    @POST("auth/customer/login")
    suspend fun customerLogin(@Body credentials: CustomerLogin): Session

    @POST("auth/customer/resume")
    suspend fun resumeCustomer(@Body credentials: CustomerResume): Session

    @POST("order-requests/{id}")
    suspend fun submit(
        @retrofit2.http.Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body checkout: Checkout,
    ): Order

    @GET("orders/{id}")
    suspend fun order(
        @retrofit2.http.Header("Authorization") auth: String,
        @Path("id") id: String,
    ): OrderReceipt

    @GET("customer/profile")
    suspend fun customerReputation(@retrofit2.http.Header("Authorization") key: String): CustomerReputation

    /**
     * A suspend function without a return type completes with Unit on a 2xx response and discards
     * the body.
     */
    @PUT("customer/profile")
    suspend fun updateCustomerProfile(
        @retrofit2.http.Header("Authorization") auth: String,
        @Body profile: CustomerProfileUpdate,
    )

    @Multipart
    @POST("customer/profile/photo")
    suspend fun customerPhoto(
        @retrofit2.http.Header("Authorization") auth: String,
        @Part photo: MultipartBody.Part,
    ): CustomerPhotoResult

    @GET("customer/available-drivers")
    suspend fun preferredDrivers(
        @retrofit2.http.Header("Authorization") auth: String,
        @Query("q") query: String,
    ): List<PreferredDriver>

    @GET("customer/favorites")
    suspend fun customerFavorites(
        @retrofit2.http.Header("Authorization") auth: String,
    ): List<Product>

    /**
     * This PUT and the DELETE below act on the same favorites path, adding or removing one product
     * by its Long id.
     */
    @PUT("customer/favorites/{product}")
    suspend fun addCustomerFavorite(
        @retrofit2.http.Header("Authorization") auth: String,
        @Path("product") product: Long,
    )

    @DELETE("customer/favorites/{product}")
    suspend fun removeCustomerFavorite(
        @retrofit2.http.Header("Authorization") auth: String,
        @Path("product") product: Long,
    )

    @GET("customer/preferences")
    suspend fun currentCustomerPreferences(
        @retrofit2.http.Header("Authorization") key: String,
    ): CustomerPreferences

    @PUT("customer/preferences")
    suspend fun customerPreferences(
        @Header("Authorization") auth: String,
        @Body update: CustomerPreferencesUpdate,
    ): CustomerPreferences

    @POST("delivery-estimate")
    suspend fun deliveryEstimate(@Body input: DeliveryEstimateInput): DeliveryEstimate

    @PUT("auth/password")
    suspend fun changePassword(
        @retrofit2.http.Header("Authorization") auth: String,
        @Body input: AccountPasswordInput,
    )

    @GET("loyalty")
    suspend fun loyalty(@retrofit2.http.Header("Authorization") auth: String): LoyaltyBalance

    @GET("alerts/customer")
    suspend fun customerAlerts(@retrofit2.http.Header("Authorization") auth: String): List<String>

    @GET("referrals")
    suspend fun referrals(@retrofit2.http.Header("Authorization") auth: String): ReferralBalance

    /**
     * With group and page both null, the request has no query string at all.
     */
    @GET("orders")
    suspend fun orders(
        @retrofit2.http.Header("Authorization") auth: String,
        @Query("group") group: String? = null,
        @Query("page") page: Int? = null,
    ): Page<Order>

    @DELETE("auth/session")
    suspend fun logout(@retrofit2.http.Header("Authorization") auth: String)

    /**
     * Accept, arrive and deliver each act on one order id and return the resulting DriverOffer;
     * deliver also sends a CashCollection body.
     */
    @POST("driver/orders/{id}/accept")
    suspend fun accept(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): DriverOffer

    /**
     * item is the Long id of one shopping-list entry, and the reply is the whole
     * DriverShoppingList after the adjustment.
     */
    @PUT("driver/orders/{id}/shopping-list/{item}")
    suspend fun adjustDriverPrice(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Path("item") item: Long,
        @Body adjustment: DriverPriceAdjustment,
    ): DriverShoppingList

    @POST("driver/orders/{id}/arrive")
    suspend fun arrive(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): DriverOffer

    @POST("driver/orders/{id}/deliver")
    suspend fun deliver(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body payment: CashCollection,
    ): DriverOffer

    @GET("alerts/driver")
    suspend fun driverAlerts(@Header("Authorization") auth: String): List<String>

    /**
     * days, from and to are dropped when null, while page is always sent; this code does not
     * choose between a day count and a from-to range.
     */
    @GET("driver/analytics")
    suspend fun driverAnalytics(
        @Header("Authorization") auth: String,
        @Query("days") days: Int?,
        @Query("from") from: String?,
        @Query("to") to: String?,
        @Query("page") page: Int,
    ): DriverActivity

    @GET("driver/balance")
    suspend fun driverBalance(@Header("Authorization") auth: String): DriverBalance

    @GET("driver/orders")
    suspend fun driverOrders(@Header("Authorization") auth: String): Page<DriverOffer>

    /**
     * driverProfile is overloaded: this PUT sends a form while the GET below takes only the
     * header. Retrofit reads each method's own annotations, so the shared name causes no clash.
     */
    @PUT("driver/profile")
    suspend fun driverProfile(
        @Header("Authorization") auth: String,
        @Body form: DriverProfileUpdate,
    ): DriverProfile

    @GET("driver/profile")
    suspend fun driverProfile(@Header("Authorization") auth: String): DriverProfile

    @Multipart
    @POST("driver/profile/photo")
    suspend fun driverProfilePhoto(
        @Header("Authorization") auth: String,
        @Part photo: MultipartBody.Part,
    ): DriverProfile

    @GET("driver/customer-rates")
    suspend fun driverRateCustomers(
        @Header("Authorization") key: String,
        @Query("q") query: String,
        @Query("page") page: Int,
    ): Page<DriverRateCustomer>

    @PUT("driver/search-position")
    suspend fun driverSearchPosition(
        @Header("Authorization") key: String,
        @Body input: DriverSearchPosition,
    )

    @PUT("driver/search-area")
    suspend fun driverSearchRadius(
        @Header("Authorization") key: String,
        @Body input: DriverSearchRadius,
    ): DriverSearchRadius

    @GET("driver/session")
    suspend fun driverSession(@Header("Authorization") auth: String): DriverIdentity

    @GET("driver/orders/{id}/shopping-list")
    suspend fun driverShoppingList(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): DriverShoppingList

    @GET("driver/wallet")
    suspend fun driverWallet(@Header("Authorization") auth: String): DriverWalletState

    /**
     * Same overload pattern as driverProfile: PUT with a DriverDocument body here, GET with only
     * the header below.
     */
    @PUT("driver/identification")
    suspend fun identification(
        @Header("Authorization") auth: String,
        @Body document: DriverDocument,
    ): DriverIdentification

    @GET("driver/identification")
    suspend fun identification(@Header("Authorization") auth: String): DriverIdentification

    /**
     * Posts a batch of notice ids in one body, whereas readRatingNotice marks a single notice
     * through its path.
     */
    @POST("driver/rating-notices/notified")
    suspend fun markRatingNotified(
        @Header("Authorization") auth: String,
        @Body notices: RatingNoticeIds,
    )

    @PUT("driver/customer-rates/{id}")
    suspend fun proposeDriverRate(
        @Header("Authorization") key: String,
        @Path("id") customer: Long,
        @Body proposal: DriverRateProposal,
    )

    @GET("driver/rating-notices/{notice}")
    suspend fun ratingNotice(
        @Header("Authorization") auth: String,
        @Path("notice") notice: Long,
    ): DriverRatingNotice

    /**
     * pending is an Int, not a Boolean, and is left out of the query when null, as it is by
     * default.
     */
    @GET("driver/rating-notices")
    suspend fun ratingNotices(
        @Header("Authorization") auth: String,
        @Query("pending") pending: Int? = null,
    ): List<DriverRatingNotice>

    @POST("driver/rating-notices/{notice}/read")
    suspend fun readRatingNotice(
        @Header("Authorization") auth: String,
        @Path("notice") notice: Long,
    )

    @POST("driver/wallet/topups")
    suspend fun requestWalletTopup(
        @Header("Authorization") auth: String,
        @Body topup: DriverWalletRequest,
    )

    @PUT("driver/location-sharing")
    suspend fun setDriverLocationSharing(
        @Header("Authorization") key: String,
        @Body input: DriverLocationSharing,
    ): DriverLocationSharing

    @PUT("driver/working")
    suspend fun setDriverWorking(
        @Header("Authorization") auth: String,
        @Body status: DriverWorking,
    ): DriverWorking

}
