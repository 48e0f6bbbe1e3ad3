/*
 * Declares Retrofit suspend endpoints for one order's chat and voice call, and every method takes
 * the Authorization header value as its first argument. contact returns the thread, any open call
 * and the ICE servers. Messages go out through sendOrderMessage and are acknowledged with
 * readOrderMessages. Calls begin with startOrderCall or answerOrderCall. Both sides then exchange
 * WebRTC signals through signalOrderCall and callSignals and report call progress through the
 * ringing, connected and end endpoints.
 */
package com.jalritec.app.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Chat y llamada VoIP entre las dos partes de un pedido.
 */
interface OrderContactApi {
    /**
     * Fills the {order} path segment with the order string.
     */
    @GET("order-contact/{order}")
    suspend fun contact(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
    ): OrderContactState

    /**
     * Returns Unit, so the client gets no id or timestamp back for the sent message.
     */
    @POST("order-contact/{order}/messages")
    suspend fun sendOrderMessage(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Body message: OutgoingOrderMessage,
    )

    /**
     * Marca como leídos los mensajes del pedido hasta el id indicado en el acuse.
     */
    @POST("order-contact/{order}/messages/read")
    suspend fun readOrderMessages(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Body receipt: OrderReadReceipt,
    )

    /**
     * Llamadas entrantes, mensajes sin leer y resultados de llamadas del usuario.
     */
    @GET("order-contact/incoming")
    suspend fun contactInbox(@Header("Authorization") auth: String): OrderContactInbox

    /**
     * Sends no body, and the order path alone selects where the call opens.
     */
    @POST("order-contact/{order}/calls")
    suspend fun startOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
    ): OrderVoiceCall

    /** Acepta una llamada entrante. */
    @POST("order-contact/{order}/calls/{call}/answer")
    suspend fun answerOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
    ): OrderVoiceCall

    /**
     * Only signals matching the after query value are returned.
     */
    @GET("order-contact/{order}/calls/{call}/signals")
    suspend fun callSignals(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
        @Query("after") after: Long,
    ): List<RtcSignal>

    /**
     * A non-2xx response surfaces as a thrown exception, since nothing is returned.
     */
    @POST("order-contact/{order}/calls/{call}/signals")
    suspend fun signalOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
        @Body signal: RtcSignalInput,
    )

    /**
     * Reports that the call is ringing, using only the path values.
     */
    @POST("order-contact/{order}/calls/{call}/ringing")
    suspend fun ringingOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
    )

    /**
     * Reports that the call has connected, with no body.
     */
    @POST("order-contact/{order}/calls/{call}/connected")
    suspend fun connectedOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
    )

    /**
     * Ends the call identified by both path segments.
     */
    @POST("order-contact/{order}/calls/{call}/end")
    suspend fun endOrderCall(
        @Header("Authorization") auth: String,
        @Path("order") order: String,
        @Path("call") call: String,
    )
}
