/*
 * Stand-in for the app's backend (not the real server): order chat and internet voice call between
 * an order's customer and its assigned driver, open only while the order is being delivered (403
 * otherwise). WebRTC media never passes here; only the signalling messages are relayed.
 */
package com.jalritec.stub

import java.time.Instant
import java.util.UUID

private val DELIVERING = setOf("accepted", "driver_arrived")
private val OPEN_CALL = setOf("ringing", "active")
/** A call nobody answers stops ringing after this long and counts as missed. */
private const val RING_SECONDS = 45L

fun contactRoutes(r: Router) {
    r.get("order-contact/incoming") { c ->
        val me = c.account(); val s = c.state
        val mine = s.orders.values.filter { it.customerId == me.id || it.driverId == me.id }
        mine.forEach(::expireRinging)
        val calls = mine.filter { it.status in DELIVERING }.flatMap { o -> o.calls.filter { it.calleeId == me.id && it.status == "ringing" }.map { o to it } }
        val messages = mine.filter { it.status in DELIVERING }.flatMap { o -> o.messages.filter { it.senderId != me.id && it.readAt == null }.map { o to it } }
        val outcomes = mine.flatMap { o -> o.calls.filter { (it.callerId == me.id || it.calleeId == me.id) && it.status !in OPEN_CALL && me.id !in it.outcomeSeen } }
        outcomes.forEach { it.outcomeSeen += me.id }
        linkedMapOf(
            "calls" to calls.map { (o, call) -> val caller = s.accounts[call.callerId]
                linkedMapOf("id" to call.id, "order_id" to o.id, "caller_name" to caller?.name, "caller_phone" to caller?.phone) },
            "messages" to messages.map { (o, m) -> mapOf("id" to m.id, "order_id" to o.id) },
            "call_outcomes" to outcomes.map { mapOf("id" to it.id, "outcome" to it.status) },
        )
    }

    r.get("order-contact/{order}") { c ->
        val (me, o, peer) = contact(c)
        linkedMapOf(
            "messages" to o.messages.map {
                linkedMapOf("id" to it.id, "mine" to (it.senderId == me.id), "body" to it.body, "sent_at" to it.sentAt, "read_at" to it.readAt)
            },
            "call" to o.calls.lastOrNull { it.status in OPEN_CALL }?.let { callJson(it, me) },
            "ice_servers" to listOf(linkedMapOf("urls" to "stun:stun.l.google.com:19302", "username" to null, "credential" to null)),
            "peer_name" to peer?.name, "peer_phone" to peer?.phone,
        )
    }

    r.post("order-contact/{order}/messages") { c ->
        val (me, o, _) = contact(c)
        val body = c.str("body")?.trim().orEmpty()
        if (body.isEmpty() || body.length > 1000) invalid("body", "El mensaje debe tener entre 1 y 1000 caracteres.")
        val clientId = c.str("client_id")
        if (clientId == null || o.messages.none { it.senderId == me.id && it.clientId == clientId }) o.messages += Message(c.state.id(), me.id, body, clientId, now())
        NoContent
    }

    r.post("order-contact/{order}/messages/read") { c ->
        val (me, o, _) = contact(c)
        val through = c.long("through") ?: invalid("through", "Falta el último mensaje leído.")
        o.messages.filter { it.senderId != me.id && it.id <= through && it.readAt == null }.forEach { it.readAt = now() }
        NoContent
    }

    r.post("order-contact/{order}/calls") { c ->
        val (me, o, peer) = contact(c)
        if (peer == null) fail(409, "No hay con quién comunicarse en este pedido.")
        o.calls.lastOrNull { it.status in OPEN_CALL }?.let { fail(409, "Ya hay una llamada en curso.") }
        val call = VoiceCall(UUID.randomUUID().toString(), me.id, peer.id, "ringing", now())
        o.calls += call
        callJson(call, me)
    }

    r.post("order-contact/{order}/calls/{call}/answer") { c ->
        val (me, call) = call(c)
        if (call.calleeId != me.id) fail(403, "Solo quien recibe la llamada puede contestarla.")
        // The app takes a 404 on answering as "that call is gone".
        if (call.status != "ringing") notFound("La llamada ya terminó.")
        call.status = "active"
        callJson(call, me)
    }

    r.get("order-contact/{order}/calls/{call}/signals") { c ->
        val (me, call) = call(c)
        val after = c.q("after")?.toLongOrNull() ?: 0
        call.signals.filter { it.senderId != me.id && it.id > after }.map { mapOf("id" to it.id, "kind" to it.kind, "payload" to it.payload) }
    }

    r.post("order-contact/{order}/calls/{call}/signals") { c ->
        val (me, call) = call(c)
        if (call.status !in OPEN_CALL) fail(409, "La llamada ya terminó.")
        val kind = c.required("kind", "tipo"); val payload = c.str("payload") ?: invalid("payload", "Falta el contenido de la señal.")
        call.signals += Signal(c.state.id(), me.id, kind, payload)
        NoContent
    }

    r.post("order-contact/{order}/calls/{call}/ringing") { c ->
        val (me, call) = call(c)
        if (call.calleeId == me.id && call.status == "ringing") call.ringing = true
        NoContent
    }

    r.post("order-contact/{order}/calls/{call}/connected") { c ->
        val (_, call) = call(c)
        if (call.status !in OPEN_CALL) fail(409, "La llamada ya terminó.")
        call.status = "active"
        NoContent
    }

    r.post("order-contact/{order}/calls/{call}/end") { c ->
        val (me, call) = call(c)
        call.status = when (call.status) {
            "ringing" -> if (call.callerId == me.id) "missed" else "rejected"
            "active" -> "completed"
            else -> call.status
        }
        NoContent
    }
}

private fun callJson(call: VoiceCall, me: Account) = linkedMapOf<String, Any?>(
    "id" to call.id, "mine" to (call.callerId == me.id), "status" to call.status, "ringing_acknowledged" to call.ringing,
)

/** The caller, the order and the other side; 403 unless the caller is the order's customer or driver during delivery. */
private fun contact(c: Call): Triple<Account, Order, Account?> {
    val me = c.account()
    val o = c.state.orders[c.path("order")] ?: notFound("El pedido no existe.")
    val party = o.customerId == me.id || (o.driverId != null && o.driverId == me.id)
    expireRinging(o)
    if (!party || o.driverId == null || o.status !in DELIVERING)
        fail(403, "El contacto se habilita durante la entrega con el repartidor asignado.")
    val peer = c.state.accounts[if (o.customerId == me.id) o.driverId!! else o.customerId]
    return Triple(me, o, peer)
}

private fun call(c: Call): Pair<Account, VoiceCall> {
    val (me, o, _) = contact(c)
    return me to (o.calls.firstOrNull { it.id == c.path("call") } ?: notFound("La llamada no existe."))
}

private fun expireRinging(o: Order) = o.calls.filter { it.status == "ringing" && Instant.parse(it.at).plusSeconds(RING_SECONDS).isBefore(Instant.now()) }
    .forEach { it.status = "missed" }
