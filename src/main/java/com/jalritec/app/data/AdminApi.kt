/*
 * Retrofit interface for the admin endpoints, extending StaffApi so one client covers both sets of
 * calls. Almost every suspend call takes the Authorization header value as its first argument and
 * sends it unchanged, so callers must pass the complete header string. Lists come back as Page
 * wrappers selected by an Int page query. Writes return either Unit or the updated entity. As
 * usual for Retrofit suspend calls with plain return types, a non-2xx response throws instead of
 * returning.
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

interface AdminApi : StaffApi {
    @GET("admin/dashboard") suspend fun overview(@Header("Authorization") key: String): AdminStats
    /**
     * mode defaults to null, and Retrofit drops null query values, so orders(key, 1) requests
     * admin/orders?page=1 with no mode filter.
     */
    @GET("admin/orders") suspend fun orders(
        @Header("Authorization") key: String,
        @Query("page") page: Int,
        @Query("mode") mode: String? = null,
    ): Page<AdminOrder>
    /**
     * Order ids are Strings, unlike the Long ids used for businesses, drivers and products;
     * Retrofit URL-encodes the value into the path.
     */
    @GET("admin/orders/{id}") suspend fun order(@Header("Authorization") key: String, @Path("id") id: String): AdminOrderDetail
    /**
     * Sends the PaymentReference as the JSON body and returns Unit, so the only sign of success is
     * that no exception is thrown.
     */
    @POST("admin/orders/{id}/release") suspend fun release(@Header("Authorization") key: String, @Path("id") id: String, @Body reference: PaymentReference)
    @POST("admin/orders/{id}/notes") suspend fun note(@Header("Authorization") key: String, @Path("id") id: String, @Body form: AdminNoteInput)
    @GET("admin/payments") suspend fun payments(@Header("Authorization") key: String, @Query("status") status: String, @Query("page") page: Int): Page<AdminPayment>
    @GET("admin/businesses") suspend fun businesses(@Header("Authorization") key: String, @Query("page") page: Int): Page<AdminBusiness>
    /**
     * Takes the same Approval body as driver below and applies it to the business with this id.
     */
    @PATCH("admin/businesses/{id}") suspend fun business(@Header("Authorization") key: String, @Path("id") id: Long, @Body approval: Approval)
    @GET("admin/drivers") suspend fun drivers(@Header("Authorization") key: String, @Query("page") page: Int): Page<AdminDriver>
    @PATCH("admin/drivers/{id}") suspend fun driver(@Header("Authorization") key: String, @Path("id") id: Long, @Body approval: Approval)

    @GET("admin/commissions") suspend fun commissions(@Header("Authorization") key: String): AdminCommissions

    @GET("admin/products") suspend fun products(@Header("Authorization") key: String, @Query("page") page: Int): Page<AdminProduct>
    @POST("admin/products") suspend fun create(@Header("Authorization") key: String, @Body form: AdminProductForm): AdminProduct
    @PUT("admin/products/{id}") suspend fun update(@Header("Authorization") key: String, @Path("id") id: Long, @Body form: AdminProductForm): AdminProduct
    @Multipart @POST("admin/products/{id}/image") suspend fun image(@Header("Authorization") key: String, @Path("id") id: Long, @Part photo: MultipartBody.Part): AdminProduct
    /**
     * The only call sent without an Authorization header, and its path lies outside admin/.
     */
    @GET("categories") suspend fun categories(): List<CategoryOption>
    @GET("admin/purchase-stores") suspend fun purchaseStores(@Header("Authorization") key: String): List<AdminPurchaseStore>

    /**
     * query is non-nullable, so q is always sent, even as an empty q= when there is no search
     * text.
     */
    @GET("admin/users") suspend fun users(
        @Header("Authorization") key: String,
        @Query("q") query: String,
        @Query("page") page: Int,
    ): Page<AdminDirectoryAccount>

    /**
     * Returns the same AdminDirectoryAccount rows as users, paged but with no search term.
     */
    @GET("admin/memberships") suspend fun memberships(
        @Header("Authorization") key: String,
        @Query("page") page: Int,
    ): Page<AdminDirectoryAccount>

    @PUT("admin/memberships/{id}") suspend fun saveMembership(
        @Header("Authorization") key: String,
        @Path("id") id: Long,
        @Body form: AdminMembership,
    )

    /**
     * The {id} path segment is bound to the parameter named driver.
     */
    @GET("admin/drivers/{id}/location")
    suspend fun driverLocation(@Header("Authorization") key: String, @Path("id") driver: Long): AdminDriverLocation

    @GET("admin/settings") suspend fun settings(@Header("Authorization") key: String): AdminSettings
    /**
     * Returns the stored settings, so the caller can replace its copy with the response without
     * fetching again.
     */
    @PUT("admin/settings") suspend fun saveSettings(@Header("Authorization") key: String, @Body form: AdminSettingsForm): AdminSettings

    @GET("admin/summary") suspend fun summary(@Header("Authorization") key: String): AdminSummary

    /**
     * Separate from overview(): this reads admin/overview, while overview() reads admin/dashboard
     * and returns AdminStats.
     */
    @GET("admin/overview") suspend fun dashboardOverview(@Header("Authorization") key: String): AdminOverview

    @GET("admin/businesses/{id}/accounts") suspend fun businessAccounts(
        @Header("Authorization") key: String, @Path("id") id: Long,
    ): List<AdminStaffAccount>

    /**
     * id selects the business and account selects the staff account within it. The StaffPassword
     * body is the same type driverPassword uses.
     */
    @PUT("admin/businesses/{id}/accounts/{account}/password") suspend fun businessPassword(
        @Header("Authorization") key: String, @Path("id") id: Long,
        @Path("account") account: Long, @Body change: StaffPassword,
    )

    @PUT("admin/drivers/{id}/password") suspend fun driverPassword(
        @Header("Authorization") key: String, @Path("id") id: Long,
        @Body change: StaffPassword,
    )

    /**
     * Ends the session named by the Authorization header and returns Unit.
     */
    @DELETE("auth/session") suspend fun logout(@Header("Authorization") key: String)
}
