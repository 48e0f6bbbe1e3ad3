/*
 * Declares the merchant side of the HTTP API as a Retrofit interface, on top of the calls
 * inherited from StaffApi. Each suspend function maps to one request. Apart from the demo session,
 * every call sends the caller's key in the Authorization header. The merchant/{id} routes all take
 * the same id path value, so callers need a key and that id before any of them.
 */
package com.jalritec.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The key is sent verbatim as the header value, so any scheme prefix must already be part of the
 * string the caller passes.
 */
interface MerchantApi : StaffApi {
    /**
     * Takes no Authorization header, which makes it the only call declared here that can run
     * before a Session exists.
     */
    @POST("merchant/demo-session") suspend fun demo(): Session
    /**
     * Returns Unit, so the body of a successful response is discarded; a non-2xx status still
     * throws from the suspend call.
     */
    @DELETE("auth/session") suspend fun logout(@Header("Authorization") key: String)
    @GET("merchant/businesses") suspend fun businesses(@Header("Authorization") key: String): List<Business>
    @GET("merchant/{id}/dashboard") suspend fun dashboard(@Header("Authorization") key: String, @Path("id") id: Long): MerchantDashboard
    @PUT("merchant/{id}/delivery") suspend fun delivery(@Header("Authorization") key: String, @Path("id") id: Long, @Body rate: MerchantRate): Business
    @PUT("merchant/{id}/purchase-location") suspend fun purchaseLocation(@Header("Authorization") key: String, @Path("id") id: Long, @Body point: Point): Business
    /**
     * Paged lists take a page number as a query parameter, and so do products and private
     * customers below.
     */
    @GET("merchant/{id}/orders") suspend fun orders(@Header("Authorization") key: String, @Path("id") id: Long, @Query("page") page: Int): Page<MerchantOrder>
    /**
     * Order ids are Strings while product and courier ids are Longs; Retrofit URL-encodes the
     * order value before placing it in the path.
     */
    @PATCH("merchant/{id}/orders/{order}") suspend fun order(@Header("Authorization") key: String, @Path("id") id: Long, @Path("order") order: String, @Body change: MerchantStatus): MerchantOrder
    /**
     * The assignment's courier id is nullable, so this call can send a body without a courier.
     */
    @PUT("merchant/{id}/orders/{order}/courier") suspend fun assignCourier(@Header("Authorization") key: String, @Path("id") id: Long, @Path("order") order: String, @Body assignment: MerchantCourierAssignment)
    @POST("merchant/{id}/orders/{order}/confirm-transfer") suspend fun confirmPrivateTransfer(@Header("Authorization") key: String, @Path("id") id: Long, @Path("order") order: String, @Body payment: PrivateTransferReference)
    @GET("merchant/{id}/couriers") suspend fun couriers(@Header("Authorization") key: String, @Path("id") id: Long): List<MerchantCourier>
    @POST("merchant/{id}/couriers") suspend fun createCourier(@Header("Authorization") key: String, @Path("id") id: Long, @Body courier: MerchantCourierForm): MerchantCourier
    @PUT("merchant/{id}/couriers/{courier}") suspend fun updateCourier(@Header("Authorization") key: String, @Path("id") id: Long, @Path("courier") courier: Long, @Body form: MerchantCourierForm): MerchantCourier
    @GET("merchant/{id}/products") suspend fun products(@Header("Authorization") key: String, @Path("id") id: Long, @Query("page") page: Int): Page<MerchantProduct>
    @POST("merchant/{id}/products") suspend fun createProduct(@Header("Authorization") key: String, @Path("id") id: Long, @Body form: MerchantProductForm): MerchantProduct
    @PUT("merchant/{id}/products/{product}") suspend fun updateProduct(@Header("Authorization") key: String, @Path("id") id: Long, @Path("product") product: Long, @Body form: MerchantProductForm): MerchantProduct
    @PATCH("merchant/{id}/products/{product}/stock") suspend fun stock(@Header("Authorization") key: String, @Path("id") id: Long, @Path("product") product: Long, @Body change: StockChange): MerchantProduct
    /**
     * Unlike orders and products, this page comes back as its own PrivateBusinessCustomers type
     * rather than a Page.
     */
    @GET("merchant/{id}/private/customers") suspend fun privateCustomers(@Header("Authorization") key: String, @Path("id") id: Long, @Query("page") page: Int): PrivateBusinessCustomers
    @PUT("merchant/{id}/private/customers/{customer}") suspend fun privateCustomer(@Header("Authorization") key: String, @Path("id") id: Long, @Path("customer") customer: Long, @Body status: PrivateCustomerStatus)
    @POST("merchant/{id}/private/invitations") suspend fun privateInvite(@Header("Authorization") key: String, @Path("id") id: Long, @Body request: PrivateInvitationRequest): PrivateInvitation
    @GET("merchant/{id}/gallery") suspend fun gallery(@Header("Authorization") key: String, @Path("id") id: Long): List<BusinessGalleryPhoto>
    /**
     * Multipart uploads take an already built MultipartBody.Part, so the caller sets the form
     * field name, file name and media type.
     */
    @Multipart
    @POST("merchant/{id}/gallery")
    suspend fun addGalleryPhoto(
        @Header("Authorization") key: String,
        @Path("id") id: Long,
        @Part photo: MultipartBody.Part
    ): BusinessGalleryPhoto
    @DELETE("merchant/{id}/gallery/{photo}")
    suspend fun removeGalleryPhoto(
        @Header("Authorization") key: String,
        @Path("id") id: Long,
        @Path("photo") photoId: Long
    )
    /**
     * The product image upload returns the updated MerchantProduct, while the profile and cover
     * uploads below return a MerchantPhoto.
     */
    @Multipart
    @POST("merchant/{id}/products/{product}/image")
    suspend fun productPhoto(@Header("Authorization") key: String, @Path("id") id: Long, @Path("product") product: Long, @Part photo: MultipartBody.Part): MerchantProduct
    @Multipart
    @POST("merchant/{id}/profile-image")
    suspend fun profilePhoto(@Header("Authorization") key: String, @Path("id") id: Long, @Part photo: MultipartBody.Part): MerchantPhoto
    @Multipart
    @POST("merchant/{id}/image")
    suspend fun cover(@Header("Authorization") key: String, @Path("id") id: Long, @Part photo: MultipartBody.Part): MerchantPhoto
}
