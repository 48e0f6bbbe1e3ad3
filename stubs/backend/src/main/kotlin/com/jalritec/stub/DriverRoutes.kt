/*
 * Stand-in for the app's backend (not the real server): the driver ("Paquetero") routes — session,
 * working state, offers built from customers' orders, accept / arrive / deliver, shopping list,
 * analytics, balance, wallet and top-ups, search area and position, location sharing, customer
 * rates, identification, profile and rating notices, plus alerts/driver.
 */
package com.jalritec.stub

import java.time.LocalDate

private const val ACTIVE_LIMIT = 3
private val OFFERED = setOf("confirmed", "preparing", "ready")
private val RUNNING = setOf("accepted", "driver_arrived")

fun driverRoutes(r: Router) {
    r.get("driver/session") { c -> mapOf("roles" to c.account("driver").roles.sorted()) }

    r.put("driver/working") { c ->
        val me = approved(c)
        me.working = c.bool("working") ?: invalid("working", "Indica si estás trabajando.")
        mapOf("working" to me.working)
    }

    r.get("driver/orders") { c ->
        val me = c.account("driver")
        val s = c.state
        val mine = s.orders.values.filter { it.driverId == me.id && (it.status in RUNNING || (it.status == "delivered" && it.deliveredAt.orEmpty().startsWith(today()))) }
            .sortedByDescending { it.createdAt }
        val offers = if ("driver_approved" in me.roles && me.working) offersFor(s, me) else emptyList()
        val active = mine.filter { it.status in RUNNING }
        c.paged(mine + offers, 50, linkedMapOf(
            "working" to me.working, "search_radius_km" to me.radiusKm, "location_ready" to (me.position != null),
            "shares_location" to me.sharesLocation, "active_orders" to active.map { offerJson(s, it, me) }, "active_order_limit" to ACTIVE_LIMIT,
        )) { offerJson(s, it, me) }
    }

    r.post("driver/orders/{id}/accept") { c ->
        val me = approved(c); val s = c.state
        val o = s.orders[c.path("id")]?.takeIf { !it.privateStore } ?: notFound("El pedido ya no está disponible.")
        if (o.driverId == me.id) return@post offerJson(s, o, me)
        if (o.driverId != null || o.courierId != null || o.status !in OFFERED) fail(409, "Otro repartidor ya aceptó este pedido.")
        if (s.orders.values.count { it.driverId == me.id && it.status in RUNNING } >= ACTIVE_LIMIT) fail(409, "Completa tus entregas activas antes de aceptar otra.")
        o.driverId = me.id; o.driverFee = driverFee(s, o, me); o.status = "accepted"; o.event("Aceptado por el repartidor", me.name)
        offerJson(s, o, me)
    }

    r.post("driver/orders/{id}/arrive") { c ->
        val (me, o) = myOrder(c)
        if (o.status != "accepted") fail(409, "El pedido no está en camino.")
        o.status = "driver_arrived"; o.event("El repartidor llegó al destino", me.name)
        offerJson(c.state, o, me)
    }

    r.post("driver/orders/{id}/deliver") { c ->
        val (me, o) = myOrder(c)
        if (o.status !in RUNNING) fail(409, "El pedido no se puede entregar.")
        if (o.paymentMethod == "cash_on_delivery") {
            if (c.bool("cash_received") != true) invalid("cash_received", "Confirma que cobraste el pedido en efectivo.")
            c.long("expected_total_cents")?.let { if (it != o.total) fail(409, "El total del pedido cambió. Actualiza antes de cobrar.") }
            o.cashCollectedAt = now(); o.paymentStatus = "confirmed"
            // What the trip owes JalriTec comes off the wallet when the balance covers it.
            val due = platformDue(o)
            if (due in 1..me.wallet) { me.wallet -= due; me.debits.add(0, due); o.platformReceived = true }
        }
        deliverOrder(c.state, o, me.name)
        offerJson(c.state, o, me)
    }

    r.get("driver/orders/{id}/shopping-list") { c -> val (me, o) = myOrder(c, allowDelivered = true); shoppingJson(o, me) }

    r.put("driver/orders/{id}/shopping-list/{item}") { c ->
        val (me, o) = myOrder(c)
        if (o.status != "accepted") fail(409, "Ya no puedes ajustar precios en este pedido.")
        val item = o.items.firstOrNull { it.id == c.pathLong("item") } ?: notFound("El artículo no existe.")
        val price = c.long("unit_cents")?.takeIf { it >= 0 } ?: invalid("unit_cents", "Indica el precio.")
        if (c.long("expected_unit_cents") != item.unit) fail(409, "El precio ya cambió. Revisa la lista actualizada.")
        val reason = c.str("reason")?.trim().orEmpty()
        if (price != item.unit && reason.isEmpty()) invalid("reason", "Explica el cambio de precio.")
        if (item.originalUnit == null) item.originalUnit = item.unit
        item.unit = price; item.reason = reason.take(200).ifEmpty { null }
        if (item.unit == item.originalUnit) { item.originalUnit = null; item.reason = null }
        o.commission = serviceFee(o)
        o.event("Precio ajustado: ${item.name}", me.name)
        shoppingJson(o, me)
    }

    r.get("driver/analytics") { c ->
        val me = c.account("driver")
        val to = c.q("to")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: LocalDate.now()
        val from = c.q("from")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: to.minusDays(((c.qInt("days") ?: 7).coerceIn(1, 366) - 1).toLong())
        // The app's range rule: at most 92 days, ending no later than today.
        if (to.isAfter(LocalDate.now()) || from.isAfter(to) || from.plusDays(91).isBefore(to)) fail(422, "Elige hasta 92 días y una fecha final que no pase de hoy.")
        val trips = c.state.orders.values.filter { it.driverId == me.id && it.status == "delivered" && it.deliveredAt != null }
            .filter { val d = LocalDate.parse(it.deliveredAt!!.take(10)); !d.isBefore(from) && !d.isAfter(to) }.sortedByDescending { it.deliveredAt }
        val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map { d ->
            val list = trips.filter { it.deliveredAt!!.startsWith(d.toString()) }
            linkedMapOf<String, Any?>("date" to d.toString(), "trips" to list.size, "earnings_cents" to list.sumOf { it.driverEarnings })
        }.toList()
        val earnings = trips.sumOf { it.driverEarnings }
        val avg = if (days.isEmpty()) 0 else earnings / days.size
        val perPage = 20; val page = c.page()
        val shown = trips.drop((page - 1) * perPage).take(perPage)
        linkedMapOf<String, Any?>(
            "from" to from.toString(), "to" to to.toString(), "days" to days,
            "totals" to linkedMapOf<String, Any?>(
                "trips" to trips.size, "earnings_cents" to earnings, "daily_average_cents" to avg, "projected_30_days_cents" to avg * 30,
                "projected_30_days_trips" to if (days.isEmpty()) 0 else trips.size * 30 / days.size,
                "platform_pending_cents" to trips.filter { !it.platformReceived }.sumOf { platformDue(it) },
                "platform_received_cents" to trips.filter { it.platformReceived }.sumOf { platformDue(it) },
            ),
            "trip_details" to shown.map {
                linkedMapOf<String, Any?>("id" to it.id, "date" to it.deliveredAt!!.take(10), "time" to it.deliveredAt!!.substring(11, 16),
                    "delivery_cents" to it.delivery, "tip_cents" to it.tip, "earnings_cents" to it.driverEarnings,
                    "platform_due_cents" to platformDue(it), "driver_fee_cents" to driverFee(c.state, it, me), "platform_received" to it.platformReceived)
            },
            "billing" to linkedMapOf<String, Any?>("commission_bps" to driverCommission(c.state, me), "commission_source" to if (planStatus(me) == "current") "plan" else "global",
                "plan" to me.plan?.let { mapOf("name" to it, "status" to planStatus(me), "paid_through" to me.expires) }),
            "has_more_trips" to (trips.size > page * perPage),
        )
    }

    r.get("driver/balance") { c ->
        val me = c.account("driver")
        mapOf("pending_cents" to c.state.orders.values.filter { it.driverId == me.id && it.status == "delivered" && !it.platformReceived }.sumOf { platformDue(it) })
    }

    r.get("driver/wallet") { c ->
        val me = c.account("driver")
        linkedMapOf<String, Any?>("balance_cents" to me.wallet,
            "topups" to me.topups.map { mapOf("amount_cents" to it.amount, "status" to it.status, "reference" to it.reference) },
            "debits" to me.debits.map { mapOf("amount_cents" to it) }, "instructions" to c.state.settings.bankInstructions)
    }

    r.post("driver/wallet/topups") { c ->
        val me = c.account("driver")
        val amount = c.long("amount_cents")?.takeIf { it > 0 } ?: invalid("amount_cents", "Indica un monto válido.")
        val reference = c.str("reference")?.trim().orEmpty()
        if (!reference.matches(Regex("[0-9A-Za-z._-]{4,100}"))) invalid("reference", "Indica la referencia de la transferencia.")
        if (me.topups.any { it.reference == reference }) invalid("reference", "Esa referencia ya fue enviada.")
        me.topups += Topup(amount, "pending", reference)
        NoContent
    }

    r.put("driver/search-area") { c ->
        val me = c.account("driver")
        // The app sends 0 for "all offers": no radius.
        val radius = c.int("radius_km")?.takeIf { it != 0 }
        if (radius != null && radius !in 1..50) invalid("radius_km", "El radio debe estar entre 1 y 50 km.")
        me.radiusKm = radius
        mapOf("radius_km" to me.radiusKm)
    }

    r.put("driver/search-position") { c ->
        val me = c.account("driver")
        val lat = c.double("lat"); val lon = c.double("lon")
        if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) invalid("lat", "Ubicación no válida.")
        me.position = Pt("", lat, lon); me.positionAt = now()
        NoContent
    }

    r.put("driver/location-sharing") { c ->
        val me = c.account("driver")
        me.sharesLocation = c.bool("shared") ?: invalid("shared", "Indica si compartes tu ubicación.")
        mapOf("shared" to me.sharesLocation)
    }

    r.get("driver/customer-rates") { c ->
        val me = c.account("driver"); val s = c.state
        val ids = s.orders.values.filter { it.driverId == me.id }.map { it.customerId }.distinct()
        val list = ids.mapNotNull { s.accounts[it] }.filter { matches(c.q("q"), it.name) }
        c.paged(list) { a ->
            val p = me.rateProposals[a.id]
            linkedMapOf<String, Any?>("id" to a.id, "name" to a.name, "proposed_cents" to p?.proposed, "approved_cents" to p?.approved,
                "proposal_status" to p?.status, "image_url" to a.imageUrl)
        }
    }

    r.put("driver/customer-rates/{id}") { c ->
        val me = approved(c); val s = c.state
        val customer = s.accounts[c.pathLong("id")]?.takeIf { a -> s.orders.values.any { it.driverId == me.id && it.customerId == a.id } }
            ?: notFound("El cliente no existe.")
        val amount = c.long("proposed_cents")?.takeIf { it in 1..1_000_000 } ?: invalid("proposed_cents", "Indica una tarifa válida.")
        val p = me.rateProposals.getOrPut(customer.id) { RateProposal(null, null, null) }
        p.proposed = amount; p.status = "pending"
        NoContent
    }

    r.get("driver/identification") { c -> val me = c.account("driver"); identification(c.state, me) }
    r.put("driver/identification") { c ->
        val me = c.account("driver")
        val doc = c.required("document", "documento").filter { it.isLetterOrDigit() }
        if (doc.length < 5 || doc.length > 20) invalid("document", "El documento no es válido.")
        me.document = doc; me.documentAt = now()
        identification(c.state, me)
    }

    r.get("driver/profile") { c -> driverProfile(c.state, c.account("driver")) }
    r.put("driver/profile") { c ->
        val me = c.account("driver")
        val phone = normalizePhone(c.str("phone")) ?: invalid("phone", "El teléfono no es válido.")
        if (phone != me.phone) {
            if (me.password != null && c.str("current_password") != me.password) invalid("current_password", "Confirma tu contraseña para cambiar el teléfono.")
            if (c.state.accounts.values.any { it.phone == phone && it.id != me.id }) invalid("phone", "Ese teléfono ya pertenece a otra cuenta.")
            me.phone = phone
        }
        me.city = c.str("city")?.trim()?.take(100)?.ifEmpty { null }
        me.vehicle = c.str("vehicle")?.trim()?.take(100)?.ifEmpty { null }
        me.bio = c.str("bio")?.trim()?.take(500)?.ifEmpty { null }
        driverProfile(c.state, me)
    }
    r.post("driver/profile/photo") { c -> val me = c.account("driver"); me.imageUrl = upload(c, "drivers"); driverProfile(c.state, me) }

    r.get("driver/rating-notices") { c ->
        val me = c.account("driver")
        c.state.ratingNotices.filter { it.driverId == me.id && (c.qInt("pending") != 1 || it.readAt == null) }.sortedByDescending { it.id }.map { noticeJson(it) }
    }
    r.get("driver/rating-notices/{notice}") { c -> noticeJson(notice(c)) }
    r.post("driver/rating-notices/{notice}/read") { c -> notice(c).let { if (it.readAt == null) it.readAt = now() }; NoContent }
    r.post("driver/rating-notices/notified") { c ->
        val me = c.account("driver")
        val ids = c.array("ids")?.map { it.asLong }?.toSet() ?: emptySet()
        c.state.ratingNotices.filter { it.driverId == me.id && it.id in ids }.forEach { it.notified = true }
        NoContent
    }

    r.get("alerts/driver") { c ->
        val me = c.account("driver")
        if ("driver_approved" !in me.roles || !me.working) emptyList()
        else offersFor(c.state, me).map { "Pedido disponible #${it.id.take(8).uppercase()} · ${it.items.sumOf { i -> i.quantity }} artículos" }
    }
}

private fun approved(c: Call): Account {
    val me = c.account("driver")
    if ("driver_approved" !in me.roles) fail(403, "Tu cuenta de repartidor está pendiente de aprobación.")
    return me
}

private fun myOrder(c: Call, allowDelivered: Boolean = false): Pair<Account, Order> {
    val me = c.account("driver")
    val o = c.state.orders[c.path("id")]
    if (o == null || o.driverId != me.id || (!allowDelivered && o.status !in RUNNING && o.status != "delivered")) notFound("El pedido no está asignado a ti.")
    return me to o
}

/** Orders still needing a driver, within the driver's radius when one is set. */
fun offersFor(s: State, me: Account): List<Order> = s.orders.values.filter { o ->
    o.status in OFFERED && o.driverId == null && o.courierId == null && !o.privateStore && me.id !in o.declinedBy &&
        (o.businessId == null || o.status == "ready" || s.businesses[o.businessId]?.couriers?.isEmpty() == true) &&
        (me.radiusKm == null || me.position == null || haversineMeters(me.position!!, o.origin ?: o.destination) <= me.radiusKm!! * 1000.0)
}.sortedWith(compareByDescending<Order> { it.preferredDriverId == me.id }.thenBy { it.createdAt })

/** The driver's membership as the app reads it: paid up ("current"), expired ("overdue") or awaiting payment; null without a plan. */
private fun planStatus(d: Account) = when {
    d.plan == null -> null
    d.membershipStatus != "active" -> "pending"
    d.expires != null && d.expires!! < today() -> "overdue"
    else -> "current"
}

/** The settings' commission on the delivery fee, waived while the driver's plan is paid up. */
private fun driverCommission(s: State, d: Account) = if (planStatus(d) == "current") 0 else s.settings.commission
/** The fee kept on an accepted order, else what the current rate would charge. */
private fun driverFee(s: State, o: Order, d: Account) = o.driverFee ?: (o.delivery * driverCommission(s, d) / 10_000)

fun platformDue(o: Order): Long = if (o.paymentMethod == "cash_on_delivery") o.total - o.driverEarnings else 0

fun deliverOrder(s: State, o: Order, actor: String) {
    o.status = "delivered"; o.deliveredAt = now(); o.event("Pedido entregado", actor)
    val customer = s.accounts[o.customerId] ?: return
    customer.points += o.goods / s.settings.earnCents * s.settings.earnPoints
    val firstDelivered = s.orders.values.count { it.customerId == customer.id && it.status == "delivered" } == 1
    if (firstDelivered) customer.referredBy?.let { s.accounts[it] }?.let { it.referralCredit += s.settings.referralReward }
}

fun offerJson(s: State, o: Order, me: Account): Map<String, Any?> {
    val customer = s.accounts[o.customerId]
    val mine = o.driverId == me.id
    val pickup = o.businessId?.let { s.businesses[it]?.name }
        ?: o.items.firstNotNullOfOrNull { it.productId?.let { p -> s.products[p]?.purchaseBusinessId }?.let { b -> s.businesses[b]?.name } }
    return linkedMapOf(
        "id" to o.id, "status" to if (mine) o.status else "available_driver", "earnings_cents" to o.delivery + o.tip - driverFee(s, o, me),
        "units" to o.items.sumOf { it.quantity }, "distance_meters" to o.origin?.let { haversineMeters(it, o.destination).toInt() },
        "pickup" to pickup, "dropoff" to o.destination.label, "dropoff_point" to o.destination.json(), "pickup_point" to o.origin?.json(),
        "customer_phone" to if (mine) customer?.phone else null,
        "customer_profile" to customer?.let { mapOf("name" to it.name, "rating" to s.ratingSummary(s.reviewsOfCustomer(it.id)), "image_url" to it.imageUrl) },
        "payment_method" to o.paymentMethod, "total_cents" to o.total, "purchase_cents" to o.goods,
        "platform_due_cents" to platformDue(o), "platform_reimbursement_cents" to if (o.paymentMethod == "cash_on_delivery") 0L else o.goods,
        "platform_received" to o.platformReceived, "preferred_for_you" to (o.preferredDriverId == me.id),
        "nearby_meters" to me.position?.let { haversineMeters(it, o.origin ?: o.destination).toInt() }, "driver_fee_cents" to driverFee(s, o, me),
    )
}

private fun shoppingJson(o: Order, me: Account) = linkedMapOf<String, Any?>(
    "items" to o.items.map {
        linkedMapOf<String, Any?>("id" to it.id, "name" to it.name, "quantity" to it.quantity, "presentation" to it.presentation,
            "unit_cents" to it.unit, "demo_image_index" to it.demoImage, "image_url" to it.imageUrl, "original_unit_cents" to it.originalUnit,
            "price_change_reason" to it.reason, "barcode" to it.barcode)
    },
    "purchase_cents" to o.goods, "order_id" to o.id, "driver_id" to me.id, "total_cents" to o.total, "budget_cents" to o.budget,
    "budget_remaining_cents" to (o.budget - o.goods), "can_adjust" to (o.status == "accepted"),
)

private fun identification(s: State, me: Account) = mapOf("last4" to me.document?.takeLast(4), "rating" to s.ratingSummary(s.reviewsOfDriver(me.id)),
    "completed_at" to me.documentAt)

private fun driverProfile(s: State, me: Account): Map<String, Any?> {
    val reviews = s.reviewsOfDriver(me.id)
    return linkedMapOf("name" to me.name, "phone" to me.phone.orEmpty(), "city" to me.city, "vehicle" to me.vehicle, "bio" to me.bio,
        "image_url" to me.imageUrl, "rating" to s.ratingSummary(reviews), "rating_breakdown" to (5 downTo 1).map { n -> reviews.count { it.stars == n } },
        "delivered_orders" to s.orders.values.count { it.driverId == me.id && it.status == "delivered" })
}

private fun notice(c: Call): State.RatingNotice {
    val me = c.account("driver")
    return c.state.ratingNotices.firstOrNull { it.id == c.pathLong("notice") && it.driverId == me.id } ?: notFound("La valoración no existe.")
}

private fun noticeJson(n: State.RatingNotice) = linkedMapOf<String, Any?>("id" to n.id, "stars" to n.stars, "order_id" to n.orderId, "read_at" to n.readAt)
