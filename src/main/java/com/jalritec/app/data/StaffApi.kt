/*
 * Declares Retrofit suspend endpoints for staff and customer login, registration, Google sign-in
 * and account linking, terms, and order ratings. Each login or registration call returns a
 * Session, and authenticated calls take the Authorization header value as an explicit argument.
 */
package com.jalritec.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface StaffApi {
    @POST("staff/login") suspend fun staffLogin(@Body body: StaffLogin): Session
    @POST("staff/register") suspend fun staffRegister(@Body body: StaffRegister): Session

    /** Google sign-in for staff. */
    @POST("auth/google/staff") suspend fun googleStaffLogin(@Body body: GoogleCredential): Session

    @GET("terms") suspend fun terms(): Terms

    // Google sign-in for a customer.
    @POST("auth/google/customer") suspend fun googleCustomerLogin(@Body body: GoogleCredential): Session

    /**
     * Returns Unit, so success is all the caller learns, and Retrofit throws HttpException on an
     * error status.
     */
    @POST("auth/google/link") suspend fun googleLink(
        @Header("Authorization") auth: String, @Body body: GoogleCredential,
    )
    @GET("auth/google/link-status") suspend fun googleLinkStatus(@Header("Authorization") auth: String): GoogleLinkStatus

    @POST("auth/google/challenge") suspend fun googleChallenge(): GoogleChallenge

    /**
     * GET and PUT share this path; GET may yield null, and PUT sends a Review.
     */
    @GET("order-ratings/{id}/{side}") suspend fun rating(@Header("Authorization") auth: String, @Path("id") id: String, @Path("side") side: String): OrderRating?

    @PUT("order-ratings/{id}/{side}") suspend fun rating(@Header("Authorization") auth: String, @Path("id") id: String, @Path("side") side: String, @Body review: Review): OrderRating
}
