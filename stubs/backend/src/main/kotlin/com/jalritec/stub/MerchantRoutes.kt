/*
 * Stand-in for the app's backend (not the real server): the business desk routes — businesses,
 * dashboard, orders and their status changes, transfer confirmation, couriers, products and stock,
 * photos and gallery, delivery rate, purchase location, private customers and invitations, and a
 * demo session.
 */
package com.jalritec.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

private val MERCHANT_MOVES = mapOf(
    "confirmed" to setOf("preparing", "ready", "cancelled"),
    "preparing" to setOf("ready", "cancelled"),
    "ready" to setOf("out_for_delivery", "cancelled"),
    "out_for_delivery" to setOf("delivered"),
    "pending" to setOf("cancelled"),
)

fun merchantRoutes(r: Router) {
    r.post("merchant/demo-session") { c ->
        val s = c.state
        val a = s.newAccount("Negocio de demostración", null, null, listOf("merchant"))
        val b = Business(s.id(), "Tienda demo ${a.id}", "Colmado", "Santo Domingo").also { it.demo = true }
        s.businesses[b.id] = b; a.businessIds += b.id
        listOf("Café molido" to 18000L, "Galletas de soda" to 6500L).forEach { (name, price) ->
            val p = Product(s.id(), name, s.categories.keys.firstOrNull() ?: 0, price).also { it.businessId = b.id; it.stock = 20; it.sku = "DEMO-${it.id}" }
            s.products[p.id] = p
        }
        s.sessionJson(a, s.issueToken(a))
    }

    r.get("merchant/businesses") { c -> val me = c.account("merchant", "admin"); me.businessIds.mapNotNull { c.state.businesses[it] }.map { c.state.businessJson(it) } }

    r.get("merchant/{id}/dashboard") { c ->
        val b = mine(c); val s = c.state
        val orders = s.orders.values.filter { it.businessId == b.id }
        val delivered = orders.filter { it.status == "delivered" }
        val now = Instant.now()
        fun since(days: Long) = delivered.filter { Instant.parse(it.deliveredAt ?: it.createdAt).isAfter(now.minus(days, ChronoUnit.DAYS)) }.sumOf { it.merchantCents }
        linkedMapOf<String, Any?>(
            "business" to s.businessJson(b), "orders_today" to orders.count { it.createdAt.startsWith(today()) },
            "pending_orders" to orders.count { it.status in setOf("pending", "confirmed", "preparing", "ready") },
            "sales_today_cents" to delivered.filter { (it.deliveredAt ?: "").startsWith(today()) }.sumOf { it.merchantCents },
            "sales_month_cents" to since(30), "sales_week_cents" to since(7),
            "products_count" to s.products.values.count { it.businessId == b.id },
            "rating" to s.ratingSummary(s.reviewsOfBusiness(b.id)), "subscription" to null,
        )
    }

    r.put("merchant/{id}/delivery") { c ->
        val b = mine(c)
        val cents = c.long("delivery_cents")?.takeIf { it in 0..1_000_000 } ?: invalid("delivery_cents", "Indica una tarifa válida.")
        b.delivery = cents; b.offersFiscalReceipt = c.bool("offers_fiscal_receipt") ?: false
        c.state.businessJson(b)
    }

    r.put("merchant/{id}/purchase-location") { c ->
        val b = mine(c)
        val p = Pt.of(c.body) ?: invalid("lat", "Marca la ubicación en el mapa.")
        if ((p.reference?.length ?: 0) > 200) invalid("reference", "La referencia admite hasta 200 caracteres.")
        b.purchaseLocation = p.copy(label = p.label.ifBlank { b.name }, reference = p.reference?.trim()?.ifEmpty { null })
        c.state.businessJson(b)
    }

    // Pages of 30, the size the app's live refresh assumes for the first page.
    r.get("merchant/{id}/orders") { c ->
        val b = mine(c)
        c.paged(c.state.orders.values.filter { it.businessId == b.id }.sortedByDescending { it.createdAt }, perPage = 30) { merchantOrder(c.state, it) }
    }

    r.patch("merchant/{id}/orders/{order}") { c ->
        val b = mine(c); val o = order(c, b); val me = c.account()
        val next = c.required("status", "estado")
        if (next == o.status) return@patch merchantOrder(c.state, o)
        if (next !in (MERCHANT_MOVES[o.status] ?: emptySet())) fail(409, "No se puede pasar el pedido de ${o.status} a $next.")
        if (o.driverId != null && next in setOf("out_for_delivery", "delivered", "cancelled")) fail(409, "El pedido está a cargo de un repartidor.")
        if (next == "delivered" && o.paymentMethod == "cash_on_delivery") {
            if (c.bool("cash_received") != true) invalid("cash_received", "Confirma que cobraste el pedido en efectivo.")
            o.cashCollectedAt = now(); o.paymentStatus = "confirmed"
        }
        if (next == "delivered") deliverOrder(c.state, o, me.name)
        else { o.status = next; o.event("Estado: ${statusLabel(next)}", me.name) }
        if (next == "cancelled") o.items.forEach { i -> i.productId?.let { c.state.products[it] }?.let { p -> p.stock = p.stock?.plus(i.quantity) } }
        merchantOrder(c.state, o)
    }

    r.put("merchant/{id}/orders/{order}/courier") { c ->
        val b = mine(c); val o = order(c, b)
        if (o.driverId != null) fail(409, "El pedido ya tiene un repartidor de la plataforma.")
        if (o.status in setOf("delivered", "cancelled")) fail(409, "El pedido ya terminó.")
        val id = c.long("courier_id")
        if (id != null && b.couriers.none { it.id == id && it.active }) invalid("courier_id", "El mensajero no está disponible.")
        o.courierId = id
        o.event(if (id == null) "Mensajero retirado" else "Mensajero asignado", c.account().name)
        NoContent
    }

    r.post("merchant/{id}/orders/{order}/confirm-transfer") { c ->
        val b = mine(c); val o = order(c, b)
        if (!o.privateStore) fail(403, "Las transferencias de la tienda pública las confirma JalriTec.")
        if (o.paymentMethod != "bank_transfer" || o.paymentStatus != "pending") fail(409, "Este pedido no tiene una transferencia pendiente.")
        val ref = c.str("reference")?.trim().orEmpty()
        if (!ref.matches(Regex("[0-9A-Za-z._-]{4,100}"))) invalid("reference", "Indica la referencia de la transferencia.")
        o.paymentReference = ref; o.paymentStatus = "confirmed"; o.status = "confirmed"; o.confirmedAt = now()
        o.event("Transferencia confirmada ($ref)", c.account().name)
        NoContent
    }

    r.get("merchant/{id}/couriers") { c -> mine(c).couriers.map { courierJson(it) } }
    r.post("merchant/{id}/couriers") { c ->
        val b = mine(c)
        val k = Courier(c.state.id(), courierName(c), courierPhone(c), c.bool("active") ?: true)
        b.couriers += k
        courierJson(k)
    }
    r.put("merchant/{id}/couriers/{courier}") { c ->
        val b = mine(c)
        val k = b.couriers.firstOrNull { it.id == c.pathLong("courier") } ?: notFound("El mensajero no existe.")
        k.name = courierName(c); k.phone = courierPhone(c); k.active = c.bool("active") ?: k.active
        courierJson(k)
    }

    r.get("merchant/{id}/products") { c -> val b = mine(c); c.paged(c.state.products.values.filter { it.businessId == b.id }) { productJson(it) } }
    r.post("merchant/{id}/products") { c ->
        val b = mine(c)
        val p = Product(c.state.id(), "", c.state.categories.values.firstOrNull { it.name.equals(b.category, true) }?.id ?: c.state.categories.keys.firstOrNull() ?: 0, 0)
        p.businessId = b.id
        applyForm(c, b, p)
        c.state.products[p.id] = p
        productJson(p)
    }
    r.put("merchant/{id}/products/{product}") { c -> val b = mine(c); val p = product(c, b); applyForm(c, b, p); productJson(p) }
    r.patch("merchant/{id}/products/{product}/stock") { c ->
        val b = mine(c); val p = product(c, b)
        val delta = c.int("delta") ?: invalid("delta", "Indica el cambio de existencias.")
        val next = (p.stock ?: 0) + delta
        if (next < 0) invalid("delta", "Las existencias no pueden quedar negativas.")
        p.stock = next; p.updatedAt = now()
        productJson(p)
    }
    r.post("merchant/{id}/products/{product}/image") { c -> val b = mine(c); val p = product(c, b); p.imageUrl = upload(c, "products"); p.updatedAt = now(); productJson(p) }

    r.get("merchant/{id}/private/customers") { c ->
        val b = mine(c); val s = c.state
        val list = b.privateCustomers.entries.mapNotNull { (id, st) -> s.accounts[id]?.let { it to st } }
        linkedMapOf<String, Any?>(
            "audience" to b.audience, "capacity" to b.capacity, "active" to list.count { it.second == "active" },
            "pending" to list.count { it.second == "pending" }, "disabled" to list.count { it.second == "disabled" }, "paid_through" to b.paidThrough,
            "customers" to c.paged(list) { (a, st) -> linkedMapOf("id" to a.id, "name" to a.name, "status" to st) },
        )
    }
    r.put("merchant/{id}/private/customers/{customer}") { c ->
        val b = mine(c)
        val id = c.pathLong("customer")
        if (id !in b.privateCustomers) notFound("El cliente no existe.")
        val status = c.required("status", "estado")
        if (status !in setOf("active", "pending", "disabled")) invalid("status", "Estado no válido.")
        if (status == "active" && b.privateCustomers[id] != "active" && b.capacity != null && b.privateCustomers.values.count { it == "active" } >= b.capacity!!)
            fail(409, "Alcanzaste el cupo de clientes.")
        b.privateCustomers[id] = status
        NoContent
    }
    r.post("merchant/{id}/private/invitations") { c ->
        val b = mine(c)
        val days = c.int("days")?.takeIf { it in 1..90 } ?: invalid("days", "La invitación dura de 1 a 90 días.")
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..20).map { chars.random() }.joinToString("")
        val inv = Invitation(code, b.id, Instant.now().plus(days.toLong(), ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString(), c.bool("requires_approval") ?: false)
        c.state.invitations[code] = inv
        linkedMapOf("code" to code, "url" to "${c.baseUrl.substringBefore("/api/v1/")}/invitacion/$code", "expires_at" to inv.expiresAt)
    }

    r.get("merchant/{id}/gallery") { c -> mine(c).gallery.map { mapOf("id" to it.first, "image_url" to it.second) } }
    r.post("merchant/{id}/gallery") { c ->
        val b = mine(c)
        if (b.gallery.size >= 20) invalid("photo", "La galería admite hasta 20 fotos.")
        val photo = c.state.id() to upload(c, "gallery")
        b.gallery += photo
        mapOf("id" to photo.first, "image_url" to photo.second)
    }
    r.delete("merchant/{id}/gallery/{photo}") { c ->
        val b = mine(c)
        if (!b.gallery.removeIf { it.first == c.pathLong("photo") }) notFound("La foto no existe.")
        NoContent
    }
    r.post("merchant/{id}/profile-image") { c -> val b = mine(c); b.profileImageUrl = upload(c, "logos"); mapOf("image_url" to b.profileImageUrl) }
    r.post("merchant/{id}/image") { c -> val b = mine(c); b.imageUrl = upload(c, "covers"); mapOf("image_url" to b.imageUrl) }
}

/** The business of the path, if the caller runs it (admins may act on any). */
private fun mine(c: Call): Business {
    val me = c.account("merchant", "admin")
    val b = c.state.businesses[c.pathLong("id")] ?: notFound("El negocio no existe.")
    if (b.id !in me.businessIds && "admin" !in me.roles) fail(403, "No tienes permiso para esta acción.")
    return b
}

private fun order(c: Call, b: Business): Order = c.state.orders[c.path("order")]?.takeIf { it.businessId == b.id } ?: notFound("El pedido no existe.")
private fun product(c: Call, b: Business): Product = c.state.products[c.pathLong("product")]?.takeIf { it.businessId == b.id } ?: notFound("El producto no existe.")

private fun merchantOrder(s: State, o: Order) = linkedMapOf<String, Any?>(
    "private_store" to o.privateStore, "invoice" to o.invoice, "id" to o.id, "status" to o.status,
    "items" to o.items.map { mapOf("name" to it.name, "quantity" to it.quantity) }, "destination" to o.destination.label,
    "merchant_cents" to o.merchantCents, "destination_point" to o.destination.json(), "customer_phone" to s.accounts[o.customerId]?.phone,
    "payment_method" to o.paymentMethod, "total_cents" to o.total, "courier_id" to o.courierId,
    "courier_name" to o.courierId?.let { id -> s.businesses[o.businessId]?.couriers?.firstOrNull { it.id == id }?.name },
)

private fun courierJson(k: Courier) = linkedMapOf<String, Any?>("id" to k.id, "name" to k.name, "phone" to k.phone, "active" to k.active)
private fun courierName(c: Call) = c.required("name", "nombre").take(100)
private fun courierPhone(c: Call) = c.str("phone")?.takeIf { it.isNotBlank() }?.let { normalizePhone(it) ?: invalid("phone", "El teléfono no es válido.") }

private fun productJson(p: Product) = linkedMapOf<String, Any?>(
    "id" to p.id, "name" to p.name, "sku" to (p.sku ?: ""), "presentation" to p.presentation, "reference_cents" to p.reference,
    "stock" to (p.stock ?: 0), "active" to p.active, "image_url" to p.imageUrl,
)

private fun applyForm(c: Call, b: Business, p: Product) {
    val name = c.required("name", "nombre")
    if (name.length > 120) invalid("name", "El nombre admite hasta 120 caracteres.")
    val sku = c.required("sku", "código").take(64)
    if (c.state.products.values.any { it.businessId == b.id && it.sku == sku && it.id != p.id }) invalid("sku", "Ya tienes un producto con ese código.")
    val price = c.long("reference_cents")?.takeIf { it in 1..100_000_000 } ?: invalid("reference_cents", "Indica un precio válido.")
    val stock = c.int("stock")
    if (stock != null && stock < 0) invalid("stock", "Las existencias no pueden ser negativas.")
    p.name = name; p.sku = sku; p.presentation = c.str("presentation")?.trim()?.ifEmpty { null }; p.reference = price
    if (stock != null || p.stock == null) p.stock = stock ?: 0
    p.active = c.bool("active") ?: true; p.updatedAt = now()
}
