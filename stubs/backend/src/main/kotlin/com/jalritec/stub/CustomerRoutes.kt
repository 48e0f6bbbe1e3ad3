/*
 * Stand-in for the app's backend (not the real server): accounts and sessions (customer and staff
 * sign-in, registration, logout, password), customer orders (carts become orders), loyalty,
 * referrals, ratings, alerts, profile, preferences, favorites, Google stand-ins and private
 * businesses.
 */
package com.jalritec.stub

import java.time.LocalDate
import java.util.UUID

fun customerRoutes(r: Router) {
    // ------------------------------------------------------------------ accounts
    r.post("auth/customer") { c ->
        val s = c.state
        val name = c.required("name", "nombre")
        if (name.length < 3) invalid("name", "El nombre debe tener al menos 3 caracteres.")
        val phone = c.str("phone")?.takeIf { it.isNotBlank() }?.let { normalizePhone(it) ?: invalid("phone", "El teléfono no es válido.") }
        val email = c.str("email")?.trim()?.lowercase(); val cedula = c.str("cedula")?.filter { it.isDigit() }
        if (phone == null && email == null && cedula == null) invalid("phone", "Indica tu teléfono.")
        if (c.str("google_token") != null) fail(422, "Google no está disponible en este entorno.")
        val deviceKey = c.str("device_key").orEmpty()
        val existing = s.accounts.values.firstOrNull { a -> (phone != null && a.phone == phone) || (email != null && a.email == email) || (cedula != null && a.cedula == cedula) }
        if (existing != null) {
            // The same device registering again (an offline queue being synced, or a phone-based
            // profile edit) gets a new session, with the name and address it sends.
            if (deviceKey.isNotEmpty() && deviceKey in existing.deviceKeys) {
                existing.name = name
                Pt.of(c.obj("address"))?.let { existing.address = it }
                return@post s.sessionJson(existing, s.issueToken(existing))
            }
            invalid("phone", "Ya existe una cuenta con esos datos. Inicia sesión.")
        }
        val password = c.str("new_password") ?: c.str("password")
        if (password != null && password.length < 6) invalid("new_password", "La contraseña debe tener al menos 6 caracteres.")
        val a = s.newAccount(name, phone, password, listOf("customer"))
        a.email = email; a.cedula = cedula; a.address = Pt.of(c.obj("address")); a.terms = c.str("terms_version") ?: TERMS_VERSION
        if (deviceKey.isNotEmpty()) a.deviceKeys += deviceKey
        c.str("referral_code")?.uppercase()?.let { code -> s.accounts.values.firstOrNull { it.referralCode == code && it.id != a.id }?.let { a.referredBy = it.id } }
        val session = s.sessionJson(a, s.issueToken(a))
        c.str("business_invitation")?.let { code -> runCatching { joinPrivate(s, a, code) }.getOrNull()?.let { session["invited_business"] = it } }
        session
    }

    r.post("auth/customer/login") { c ->
        val s = c.state
        val password = c.str("password").orEmpty()
        val identity = c.str("identity")?.trim()
        val account = c.str("phone")?.let { s.byPhone(it) }
            ?: identity?.let { id -> s.byPhone(id) ?: s.accounts.values.firstOrNull { it.email == id.lowercase() || (it.cedula != null && it.cedula == id.filter(Char::isDigit)) } }
        if (account == null || account.password == null || account.password != password) fail(422, "Teléfono o contraseña incorrectos.", "password")
        if ("customer" !in account.roles) fail(403, "Esta cuenta no es de cliente.")
        c.long("expected_account_id")?.let { if (it != account.id) fail(409, "Entra con la cuenta anterior para resolver los pedidos pendientes.") }
        c.str("expected_phone")?.let { if (normalizePhone(it) != account.phone) fail(409, "Entra con el teléfono anterior para resolver los pedidos pendientes.") }
        c.str("device_key")?.takeIf { it.isNotEmpty() }?.let { account.deviceKeys += it }
        s.sessionJson(account, s.issueToken(account))
    }

    r.post("auth/customer/resume") { c ->
        val s = c.state
        val account = c.long("account_id")?.let { s.accounts[it] }
        val key = c.str("device_key").orEmpty()
        if (account == null || key.isEmpty() || key !in account.deviceKeys) fail(401, "No se pudo recuperar la sesión. Inicia sesión de nuevo.")
        s.sessionJson(account, s.issueToken(account))
    }

    r.post("staff/login") { c ->
        val s = c.state
        val account = s.byPhone(c.str("phone"))
        if (account == null || account.password == null || account.password != c.str("password")) fail(422, "Teléfono o contraseña incorrectos.", "password")
        val mode = c.str("mode").orEmpty()
        if (mode !in account.roles && "admin" !in account.roles)
            fail(403, if (mode == "driver") "Esta cuenta no es de repartidor." else if (mode == "merchant") "Esta cuenta no es de negocio." else "Esta cuenta no tiene acceso.")
        s.sessionJson(account, s.issueToken(account))
    }

    r.post("staff/register") { c ->
        val s = c.state
        val mode = c.str("mode")
        if (mode != "driver" && mode != "merchant") invalid("mode", "Modo de registro no válido.")
        val phone = normalizePhone(c.str("phone")) ?: invalid("phone", "El teléfono no es válido.")
        val name = c.required("name", "nombre")
        if (name.length < 3) invalid("name", "El nombre debe tener al menos 3 caracteres.")
        if (c.str("google_token") != null) fail(422, "Google no está disponible en este entorno.")
        val password = c.str("password") ?: invalid("password", "La contraseña es obligatoria.")
        if (password.length < 10 || password.toByteArray().size > 72) invalid("password", "La contraseña debe tener entre 10 caracteres y 72 bytes.")
        if (s.byPhone(phone) != null) invalid("phone", "Ya existe una cuenta con ese teléfono.")
        val a = s.newAccount(name, phone, password, listOf(mode))
        a.terms = c.str("terms_version")?.takeIf { it.isNotBlank() } ?: TERMS_VERSION
        if (mode == "merchant") {
            val b = Business(s.id(), c.required("business_name", "nombre del negocio"), c.required("category", "categoría"), c.required("municipality", "municipio"))
            b.active = false // waits for an admin's approval
            s.businesses[b.id] = b
            a.businessIds += b.id
        }
        s.sessionJson(a, s.issueToken(a))
    }

    r.delete("auth/session") { c -> c.account(); c.state.tokens.remove(c.token()); NoContent }

    r.put("auth/password") { c ->
        val a = c.account()
        if (a.password != null && c.str("current_password") != a.password) invalid("current_password", "La contraseña actual no es correcta.")
        val password = c.str("password").orEmpty()
        if (password.length < 8) invalid("password", "La contraseña debe tener al menos 8 caracteres.")
        if (password != c.str("password_confirmation")) invalid("password_confirmation", "Las contraseñas no coinciden.")
        a.password = password
        NoContent
    }

    // ------------------------------------------------------------------ orders
    r.post("order-requests/{id}") { c -> c.state.orderJson(placeOrder(c, c.account("customer"), null)) }

    r.get("orders") { c ->
        val me = c.account()
        val group = c.q("group")
        val list = c.state.orders.values.filter { it.customerId == me.id && !it.privateStore }.filter {
            when (group) {
                null, "", "all" -> true
                "active" -> it.status != "delivered" && it.status != "cancelled"
                else -> it.status == group
            }
        }.sortedByDescending { it.createdAt }
        c.paged(list) { c.state.orderJson(it) }
    }

    r.get("orders/{id}") { c ->
        val me = c.account()
        val o = c.state.order(c.path("id"))
        if (!canSee(c.state, me, o)) notFound("El pedido no existe.")
        c.state.receiptJson(o)
    }

    r.get("loyalty") { c ->
        val me = c.account(); val st = c.state.settings
        val spent = c.state.orders.values.filter { it.customerId == me.id && it.status == "delivered" }.sumOf { it.total }
        linkedMapOf<String, Any?>(
            "points" to me.points, "earn_points" to st.earnPoints, "earn_cents" to st.earnCents, "point_value_cents" to st.pointValue,
            "redeem_enabled" to (me.points >= st.minPoints), "min_points" to st.minPoints, "min_order_cents" to st.minOrder,
            "next_expiry" to if (me.points > 0) LocalDate.now().plusMonths(6).toString() else null, "spent_cents" to spent,
            "rating" to c.state.ratingSummary(c.state.reviewsOfCustomer(me.id)),
        )
    }

    r.get("referrals") { c ->
        val me = c.account(); val s = c.state
        val invited = s.accounts.values.filter { it.referredBy == me.id }
        val qualified = invited.count { a -> s.orders.values.any { it.customerId == a.id && it.status == "delivered" } }
        linkedMapOf<String, Any?>(
            "code" to me.referralCode, "invited" to invited.size, "qualified" to qualified,
            "earned_cents" to qualified * s.settings.referralReward, "available_cents" to me.referralCredit,
            "minimum_cents" to s.settings.referralMinimum, "reward_cents" to s.settings.referralReward,
            "invite_url" to "${c.baseUrl.substringBefore("/api/v1/")}/abrir-referido/${me.referralCode}",
        )
    }

    r.get("order-ratings/{id}/{side}") { c -> val (o, key) = ratingKey(c); ratingJson(c.state, o, key) }
    r.put("order-ratings/{id}/{side}") { c ->
        val (o, key) = ratingKey(c)
        if (o.status != "delivered") fail(409, "Solo puedes valorar pedidos entregados.")
        val stars = c.int("stars") ?: 0
        if (stars !in 1..5) invalid("stars", "Elige de 1 a 5 estrellas.")
        val comment = c.str("comment")?.trim()?.takeIf { it.isNotEmpty() }?.take(500)
        val first = key !in o.ratings
        o.ratings[key] = Review(stars, comment, now())
        if (first && key == "customer>driver") o.driverId?.let { c.state.ratingNotices += State.RatingNotice(c.state.id(), it, stars, o.id) }
        ratingJson(c.state, o, key)
    }

    r.get("alerts/customer") { c ->
        val me = c.account()
        c.state.orders.values.filter { it.customerId == me.id && it.status !in setOf("delivered", "cancelled") }
            .map { "Pedido #${it.id.take(8).uppercase()}: ${statusLabel(it.status)}" }
    }

    // ------------------------------------------------------------------ profile and preferences
    r.get("customer/profile") { c ->
        val me = c.account(); val s = c.state
        val recent = s.orders.values.filter { it.customerId == me.id }.flatMap { o ->
            o.ratings.filterKeys { it.endsWith(">customer") }.map { (k, v) -> Triple(o.id, k.substringBefore(">"), v) }
        }.sortedByDescending { it.third.at }.take(10)
        linkedMapOf<String, Any?>("image_url" to me.imageUrl, "rating" to s.ratingSummary(s.reviewsOfCustomer(me.id)),
            "recent_ratings" to recent.map { mapOf("order_id" to it.first, "side" to it.second, "stars" to it.third.stars) })
    }

    r.put("customer/profile") { c ->
        val me = c.account()
        val name = c.required("name", "nombre")
        if (name.length < 3) invalid("name", "El nombre debe tener al menos 3 caracteres.")
        val phone = c.str("phone")?.takeIf { it.isNotBlank() }?.let { normalizePhone(it) ?: invalid("phone", "El teléfono no es válido.") }
        if (phone != null && c.state.accounts.values.any { it.phone == phone && it.id != me.id }) invalid("phone", "Ese teléfono ya pertenece a otra cuenta.")
        me.name = name
        if (phone != null) me.phone = phone
        if (c.body.has("address")) me.address = Pt.of(c.obj("address"))
        NoContent
    }

    r.post("customer/profile/photo") { c -> val me = c.account(); me.imageUrl = upload(c, "customers"); mapOf("image_url" to me.imageUrl) }

    r.get("customer/preferences") { c -> c.state.preferencesJson(c.account()) }
    r.put("customer/preferences") { c ->
        val me = c.account()
        val payment = c.str("payment_method")
        if (payment != null && payment !in setOf("cash_on_delivery", "bank_transfer")) invalid("payment_method", "Método de pago no válido.")
        val driver = c.long("driver_id")?.let { id -> c.state.accounts[id]?.takeIf { "driver_approved" in it.roles } ?: invalid("driver_id", "Ese repartidor no está disponible.") }
        me.preferredPayment = payment; me.preferredDriverId = driver?.id
        c.state.preferencesJson(me)
    }

    r.get("customer/available-drivers") { c ->
        val me = c.account()
        // The drivers who delivered to this customer.
        c.state.accounts.values.filter { d -> "driver_approved" in d.roles && matches(c.q("q"), d.name, d.city, d.vehicle) &&
            c.state.orders.values.any { it.customerId == me.id && it.driverId == d.id && it.status == "delivered" } }
            .sortedWith(compareByDescending<Account> { it.working }.thenBy { it.name }).map { c.state.preferredDriverJson(it, me) }
    }

    r.get("customer/favorites") { c -> val me = c.account(); me.favorites.mapNotNull { c.state.products[it] }.filter { it.active }.map { c.state.productJson(it) } }
    r.put("customer/favorites/{product}") { c -> val me = c.account(); me.favorites += c.state.product(c.pathLong("product")).id; NoContent }
    r.delete("customer/favorites/{product}") { c -> val me = c.account(); me.favorites -= c.pathLong("product"); NoContent }

    // ------------------------------------------------------------------ Google (device-only provider: plain stand-ins)
    r.post("auth/google/challenge") { c -> val n = UUID.randomUUID().toString(); c.state.googleNonces += n; mapOf("nonce" to n) }
    r.post("auth/google/customer") { _ -> fail(422, "El acceso con Google no está disponible en este entorno.") }
    r.post("auth/google/staff") { _ -> fail(422, "El acceso con Google no está disponible en este entorno.") }
    r.post("auth/google/link") { c -> c.account(); fail(422, "No se pudo vincular Google en este entorno.") }
    r.get("auth/google/link-status") { c -> mapOf("linked" to c.account().googleLinked) }

    // ------------------------------------------------------------------ private businesses
    r.get("business-invitations/{code}") { c ->
        val inv = validInvitation(c.state, c.path("code"))
        mapOf("name" to c.state.business(inv.businessId).name, "requires_approval" to inv.requiresApproval)
    }

    r.get("private-businesses") { c ->
        val me = c.account()
        c.state.businesses.values.filter { me.id in it.privateCustomers }.map { linkMap(it, it.privateCustomers.getValue(me.id)) }
    }
    r.post("private-businesses/join") { c -> joinPrivate(c.state, c.account(), c.required("code", "código")) }
    r.get("private-businesses/{id}") { c -> c.state.businessJson(privateMember(c).second) }
    r.get("private-businesses/{id}/catalog") { c ->
        val b = privateMember(c).second
        val items = c.state.products.values.filter { it.active && it.businessId == b.id && matches(c.q("q"), it.name, it.presentation, it.barcode, it.sku) }
        c.paged(items) { c.state.productJson(it) }
    }
    r.post("private-businesses/{id}/order-requests/{request}") { c ->
        val (me, b) = privateMember(c)
        c.state.orderJson(placeOrder(c, me, b))
    }
    r.get("private-businesses/{id}/orders/{order}") { c ->
        val (me, b) = privateMember(c)
        val o = c.state.order(c.path("order"))
        if (o.customerId != me.id || o.businessId != b.id) notFound("El pedido no existe.")
        c.state.receiptJson(o)
    }
    r.get("private-businesses/{id}/orders") { c ->
        val (me, b) = privateMember(c)
        c.paged(c.state.orders.values.filter { it.customerId == me.id && it.businessId == b.id }.sortedByDescending { it.createdAt }) { c.state.orderJson(it) }
    }
}

fun statusLabel(status: String) = when (status) {
    "pending" -> "esperando confirmación del pago"; "confirmed" -> "confirmado, buscando repartidor"; "preparing" -> "en preparación"
    "ready" -> "listo para retirar"; "accepted" -> "un repartidor lo está comprando"; "driver_arrived" -> "el repartidor llegó"
    "out_for_delivery" -> "en camino"; "delivered" -> "entregado"; "cancelled" -> "cancelado"; else -> status
}

/** Keeps an upload's bytes in memory and gives the URL that serves them. */
fun upload(c: Call, folder: String): String {
    if (!c.isMultipart || c.uploadSize == 0) invalid("photo", "Elige una foto JPG, PNG o WebP de hasta 4 MB.")
    if (c.uploadSize > 4 * 1024 * 1024 + 4096) invalid("photo", "Elige una foto JPG, PNG o WebP de hasta 4 MB.")
    val path = "uploads/$folder/${UUID.randomUUID()}.jpg"
    c.state.uploads[path] = c.uploadBytes
    return "${c.baseUrl.substringBefore("/api/v1/")}/$path"
}

fun canSee(s: State, a: Account, o: Order) = o.customerId == a.id || o.driverId == a.id || "admin" in a.roles ||
    (o.businessId != null && o.businessId in a.businessIds)

/** Turns the Checkout body into an order, once per request id. */
fun placeOrder(c: Call, me: Account, privateBusiness: Business?): Order {
    val s = c.state
    val requestId = c.path(if (privateBusiness != null) "request" else "id")
    s.orders.values.firstOrNull { it.customerId == me.id && it.requestId == requestId }?.let { return it }
    val lines = c.array("items")?.map { it.asJsonObject } ?: emptyList()
    if (lines.isEmpty()) invalid("items", "El carrito está vacío.")
    if (lines.size > 30) invalid("items", "Alcanzaste el límite del carrito.")
    val destination = Pt.of(c.obj("destination")) ?: invalid("destination", "Indica la dirección de entrega.")
    val businessId = privateBusiness?.id ?: c.long("business_id")
    val business = businessId?.let { s.businesses[it] ?: invalid("business_id", "El negocio no existe.") }
    if (business != null && privateBusiness == null && (business.isPrivate || !business.active)) fail(403, "La tienda no está disponible.")
    val o = Order(UUID.randomUUID().toString(), requestId, me.id, business?.id)
    o.privateStore = privateBusiness != null
    o.destination = destination
    val stockTaken = mutableListOf<Pair<Product, Int>>()
    for (line in lines) {
        val qty = line.get("quantity")?.asInt ?: 0
        if (qty !in 1..50) invalid("items", "Puedes elegir hasta 50 unidades por producto.")
        val productId = line.get("product_id")?.takeUnless { it.isJsonNull }?.asLong
        val item = if (productId != null) {
            val p = s.products[productId]?.takeIf { it.active } ?: invalid("items", "Un producto del carrito ya no está disponible.")
            if (business != null && p.businessId != business.id) invalid("items", "Completa por separado los pedidos locales o de distintos establecimientos.")
            if (business == null && p.businessId != null) invalid("items", "Completa por separado los pedidos locales o de distintos establecimientos.")
            if (p.stock != null && p.stock!! < qty) invalid("items", "No hay existencias suficientes de ${p.name}.")
            stockTaken += p to qty
            Item(s.id(), p.id, p.name, qty, p.reference).also { it.presentation = p.presentation; it.demoImage = p.demoImage; it.imageUrl = p.imageUrl; it.barcode = p.barcode }
        } else {
            if (business != null) invalid("items", "Completa primero el pedido del negocio.")
            val name = line.get("name")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
            if (name.isEmpty()) invalid("items", "Cada artículo necesita un nombre.")
            Item(s.id(), null, name.take(120), qty, line.get("unit_budget_cents")?.takeUnless { it.isJsonNull }?.asLong ?: 0)
                .also { it.demoImage = line.get("demo_image_index")?.takeUnless { e -> e.isJsonNull }?.asInt }
        }
        o.items += item
    }
    o.budget = c.long("budget_cents") ?: o.goods
    o.tip = (c.long("tip_cents") ?: 0).coerceAtLeast(0)
    o.origin = Pt.of(c.obj("origin")) ?: business?.purchaseLocation
        ?: o.items.firstNotNullOfOrNull { it.productId?.let { p -> s.products[p]?.purchaseBusinessId }?.let { b -> s.businesses[b]?.purchaseLocation } }
    o.preferredDriverId = c.long("preferred_driver_id") ?: me.preferredDriverId
    val fixed = c.long("fixed_delivery_cents")?.let { requested ->
        val agreed = o.preferredDriverId?.let { d -> s.accounts[d]?.let { it.rateProposals[me.id]?.approved ?: it.fixedDelivery } }
        if (agreed == null || agreed != requested) invalid("fixed_delivery_cents", "La tarifa fija ya no está vigente.")
        agreed
    }
    o.estimate = if (privateBusiness != null) Estimate(business!!.delivery, "business", false, null, null) else s.estimate(business?.id, o.origin, destination, fixed)
    o.serviceRate = if (business != null) 0 else 500 // the app's 5 % service fee
    o.serviceMode = s.settings.serviceMode ?: "separate"
    o.commission = serviceFee(o)
    o.invoice = c.obj("invoice")
    val method = c.str("payment_method") ?: me.preferredPayment ?: "cash_on_delivery"
    if (method !in setOf("cash_on_delivery", "bank_transfer")) invalid("payment_method", "Método de pago no válido.")
    if (privateBusiness != null && method == "cash_on_delivery" && privateBusiness.privateCash == false) invalid("payment_method", "Este negocio no acepta efectivo.")
    o.paymentMethod = method
    val st = s.settings
    // The app's rule (LoyaltyBalance.discountFor): the total reaches the minimum order and the points spent reach the minimum.
    if (c.bool("use_points") == true && o.total >= st.minOrder && minOf(me.points, (o.total + st.pointValue - 1) / st.pointValue) >= st.minPoints) {
        o.pointsDiscount = minOf(me.points * st.pointValue, o.total); me.points -= (o.pointsDiscount + st.pointValue - 1) / st.pointValue
    }
    if (c.bool("use_referral_credit") == true && me.referralCredit > 0) {
        o.referralDiscount = minOf(me.referralCredit, o.total); me.referralCredit -= o.referralDiscount
    }
    if (c.bool("require_full_credit") == true && o.total > 0) {
        me.points += (o.pointsDiscount + st.pointValue - 1) / st.pointValue; me.referralCredit += o.referralDiscount
        invalid("payment_method", "Tu saldo no cubre el total del pedido.")
    }
    when {
        o.total == 0L -> { o.paymentMethod = if (o.referralDiscount > 0) "referral_credit" else "tlenpoints"; o.paymentStatus = "confirmed"; o.status = "confirmed"; o.confirmedAt = now() }
        method == "cash_on_delivery" -> { o.paymentStatus = "cash_due"; o.status = "confirmed"; o.confirmedAt = now() }
        privateBusiness != null -> { o.paymentStatus = "pending"; o.status = "pending" } // the merchant confirms the transfer
        else -> { o.paymentStatus = "pending"; o.status = "pending" } // an admin confirms the transfer
    }
    stockTaken.forEach { (p, q) -> p.stock = p.stock?.minus(q) }
    o.event("Pedido creado", me.name)
    s.orders[o.id] = o
    return o
}

/** Path side + caller give "rater>target" for the ratings map. */
private fun ratingKey(c: Call): Pair<Order, String> {
    val me = c.account(); val s = c.state
    val o = s.order(c.path("id"))
    val side = c.path("side")
    val key = when {
        o.customerId == me.id -> when (side) {
            "driver" -> "customer>driver"
            "business", "merchant" -> "customer>business"
            else -> if (o.businessId != null && o.driverId == null) "customer>business" else "customer>driver"
        }
        o.driverId == me.id -> "driver>customer"
        o.businessId != null && o.businessId in me.businessIds -> "merchant>customer"
        else -> notFound("El pedido no existe.")
    }
    if (key == "customer>business" && o.businessId == null) notFound("Este pedido no es de un negocio.")
    if (key == "customer>driver" && o.driverId == null) notFound("Este pedido no tiene repartidor.")
    return o to key
}

private fun ratingJson(s: State, o: Order, key: String): Map<String, Any?> {
    val target = key.substringAfter(">")
    val summary = when (target) {
        "driver" -> s.ratingSummary(s.reviewsOfDriver(o.driverId!!))
        "business" -> s.ratingSummary(s.reviewsOfBusiness(o.businessId!!))
        else -> s.ratingSummary(s.reviewsOfCustomer(o.customerId))
    }
    return linkedMapOf("target" to target, "summary" to summary, "my_review" to o.ratings[key]?.json())
}

fun validInvitation(s: State, code: String): Invitation {
    val inv = s.invitations[code.uppercase()] ?: notFound("La invitación no existe.")
    if (inv.expiresAt < now()) fail(410, "La invitación venció.")
    return inv
}

private fun linkMap(b: Business, status: String) = linkedMapOf<String, Any?>("id" to b.id, "name" to b.name, "status" to status)

fun joinPrivate(s: State, me: Account, code: String): Map<String, Any?> {
    val inv = validInvitation(s, code)
    val b = s.business(inv.businessId)
    val current = b.privateCustomers[me.id]
    if (current == "disabled") fail(403, "Tu acceso a este negocio está desactivado.")
    if (current == null) {
        if (b.capacity != null && b.privateCustomers.values.count { it == "active" } >= b.capacity!!) fail(409, "El negocio alcanzó su cupo de clientes.")
        b.privateCustomers[me.id] = if (inv.requiresApproval) "pending" else "active"
    }
    return linkMap(b, b.privateCustomers.getValue(me.id))
}

private fun privateMember(c: Call): Pair<Account, Business> {
    val me = c.account()
    val b = c.state.businesses[c.pathLong("id")] ?: notFound("El negocio no existe.")
    when (b.privateCustomers[me.id]) {
        "active" -> {}
        "pending" -> fail(403, "Tu acceso está pendiente de aprobación.")
        else -> fail(403, "No tienes acceso a este negocio.")
    }
    return me to b
}
