/*
 * Stand-in for the app's backend (not the real server): the admin routes over the same in-memory
 * state — dashboard, summary, overview, payments, orders (release, notes), users and memberships,
 * businesses and their staff passwords, drivers (approval, location, password), catalog products,
 * purchase stores, commissions and pricing settings.
 */
package com.jalritec.stub

import java.time.Instant
import java.time.LocalDate
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

fun adminRoutes(r: Router) {
    r.get("admin/dashboard") { c ->
        admin(c); val s = c.state
        mapOf("products" to s.products.size, "businesses" to s.businesses.size,
            "drivers" to s.accounts.values.count { "driver" in it.roles }, "orders" to s.orders.size)
    }

    r.get("admin/summary") { c ->
        admin(c); val s = c.state
        val pending = payments(s, "pending")
        mapOf("orders_today" to s.orders.values.count { it.createdAt.startsWith(today()) }, "pending_count" to pending.size,
            "pending_cents" to pending.sumOf { it.total }, "new_users" to s.accounts.values.count { it.createdAt.startsWith(today()) },
            "active_memberships" to s.accounts.values.count { it.membershipStatus == "active" })
    }

    r.get("admin/overview") { c ->
        admin(c); val s = c.state
        val month = LocalDate.now().toString().take(7)
        val monthOrders = s.orders.values.filter { it.createdAt.startsWith(month) }
        mapOf("businesses" to s.businesses.values.count { it.active }, "customers" to s.accounts.values.count { "customer" in it.roles },
            "order_count" to monthOrders.size, "paid_cents" to monthOrders.filter { it.paymentStatus == "confirmed" }.sumOf { it.total },
            "month_name" to LocalDate.now().month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("es")))
    }

    r.get("admin/payments") { c ->
        admin(c); val s = c.state
        val status = c.q("status") ?: "pending"
        c.paged(payments(s, status).sortedByDescending { it.createdAt }) { o ->
            linkedMapOf<String, Any?>("id" to o.id, "customer" to s.accounts[o.customerId]?.name.orEmpty(),
                "business" to o.businessId?.let { s.businesses[it]?.name }, "destination" to o.destination.label,
                "reference" to o.paymentReference, "total_cents" to o.total, "created_at" to o.createdAt, "payment_method" to o.paymentMethod)
        }
    }

    r.get("admin/orders") { c ->
        admin(c); val s = c.state
        val mode = c.q("mode")
        val list = s.orders.values.filter {
            when (mode) { null, "", "all" -> true; "active" -> it.status !in setOf("delivered", "cancelled"); else -> it.status == mode || it.paymentStatus == mode }
        }.sortedByDescending { it.createdAt }
        c.paged(list) { o ->
            linkedMapOf<String, Any?>("id" to o.id, "status" to o.status, "business" to o.businessId?.let { s.businesses[it]?.name },
                "total_cents" to o.total, "customer" to s.accounts[o.customerId]?.name)
        }
    }

    r.get("admin/orders/{id}") { c ->
        admin(c); val s = c.state
        val o = s.order(c.path("id")); val customer = s.accounts[o.customerId]
        linkedMapOf<String, Any?>(
            "order" to linkedMapOf<String, Any?>("id" to o.id, "status" to o.status, "customer" to customer?.name.orEmpty(), "phone" to customer?.phone.orEmpty(),
                "driver" to o.driverId?.let { s.accounts[it]?.name }, "business" to o.businessId?.let { s.businesses[it]?.name },
                "reference" to o.paymentReference, "total_cents" to o.total, "payment_method" to o.paymentMethod, "confirmed_at" to o.confirmedAt),
            "origin" to o.origin?.json(), "destination" to o.destination.json(),
            "items" to o.items.map { mapOf("name" to it.name, "quantity" to it.quantity, "unit_cents" to it.unit, "total_cents" to it.total) },
            "events" to o.events.map { mapOf("reason" to it.first, "actor" to it.second, "created_at" to it.third) },
            "notes" to o.notes.map { mapOf("text" to it.first, "actor" to it.second) },
            "goods_cents" to o.goods, "commission_cents" to o.commission, "delivery_cents" to o.delivery, "tip_cents" to o.tip,
        )
    }

    r.post("admin/orders/{id}/release") { c ->
        val me = admin(c); val o = c.state.order(c.path("id"))
        val ref = c.str("reference")?.trim().orEmpty()
        if (!ref.matches(Regex("[0-9A-Za-z._-]{4,100}"))) invalid("reference", "Indica la referencia bancaria.")
        if (o.paymentMethod == "cash_on_delivery") fail(409, "Los pedidos en efectivo se cobran al entregar.")
        if (o.paymentStatus != "pending") fail(409, "El pago de este pedido ya está confirmado.")
        o.paymentReference = ref; o.paymentStatus = "confirmed"; o.confirmedAt = now()
        if (o.status == "pending") o.status = "confirmed"
        o.event("Pago confirmado ($ref)", me.name)
        NoContent
    }

    r.post("admin/orders/{id}/notes") { c ->
        val me = admin(c); val o = c.state.order(c.path("id"))
        val text = c.str("text")?.trim().orEmpty()
        if (text.isEmpty() || text.length > 1500) invalid("text", "La nota debe tener entre 1 y 1500 caracteres.")
        o.notes += text to me.name
        NoContent
    }

    r.get("admin/users") { c ->
        admin(c)
        c.paged(c.state.accounts.values.filter { matches(c.q("q"), it.name, it.phone, it.email, it.address?.label) }.toList()) { directory(it) }
    }
    r.get("admin/memberships") { c ->
        admin(c)
        c.paged(c.state.accounts.values.filter { it.type in setOf("customer", "merchant") && it.plan != null }.toList()) { directory(it) }
    }
    r.put("admin/memberships/{id}") { c ->
        admin(c)
        val a = c.state.account(c.pathLong("id"))
        if (a.type !in setOf("customer", "merchant")) fail(409, "Solo clientes y negocios tienen membresía.")
        val plan = c.required("plan", "plan").take(80)
        val status = c.required("status", "estado")
        if (status !in setOf("pending", "active", "paused")) invalid("status", "Estado no válido.")
        val expires = c.str("expires_on")?.trim()?.ifEmpty { null }
        if (expires != null && runCatching { LocalDate.parse(expires) }.isFailure) invalid("expires_on", "La fecha debe ser AAAA-MM-DD.")
        a.plan = plan; a.membershipStatus = status; a.expires = expires
        NoContent
    }

    r.get("admin/businesses") { c ->
        admin(c)
        c.paged(c.state.businesses.values.toList()) { b -> mapOf("id" to b.id, "name" to b.name, "category" to b.category, "municipality" to b.municipality, "active" to b.active) }
    }
    r.patch("admin/businesses/{id}") { c ->
        admin(c); c.state.business(c.pathLong("id")).active = c.bool("approved") ?: invalid("approved", "Indica la aprobación."); NoContent
    }
    r.get("admin/businesses/{id}/accounts") { c ->
        admin(c); val b = c.state.business(c.pathLong("id"))
        c.state.accounts.values.filter { b.id in it.businessIds }.map { mapOf("id" to it.id, "name" to it.name, "phone" to it.phone.orEmpty()) }
    }
    r.put("admin/businesses/{id}/accounts/{account}/password") { c ->
        admin(c); val b = c.state.business(c.pathLong("id"))
        val a = c.state.accounts[c.pathLong("account")]?.takeIf { b.id in it.businessIds } ?: notFound("La cuenta no existe.")
        setPassword(c, a); NoContent
    }

    r.get("admin/drivers") { c ->
        admin(c)
        c.paged(c.state.accounts.values.filter { "driver" in it.roles }.toList()) { d ->
            mapOf("id" to d.id, "name" to d.name, "phone" to d.phone.orEmpty(), "approved" to ("driver_approved" in d.roles))
        }
    }
    r.patch("admin/drivers/{id}") { c ->
        admin(c); val d = driver(c)
        if (c.bool("approved") ?: invalid("approved", "Indica la aprobación.")) d.roles += "driver_approved"
        else { d.roles -= "driver_approved"; d.working = false }
        NoContent
    }
    r.get("admin/drivers/{id}/location") { c ->
        admin(c); val d = driver(c)
        val status = when {
            !d.sharesLocation -> "not_shared"
            !d.working -> "paused"
            d.position == null -> "waiting"
            c.state.orders.values.any { it.driverId == d.id && it.status in setOf("accepted", "driver_arrived") } -> "delivering"
            else -> "working"
        }
        linkedMapOf("status" to status, "position" to d.position?.takeIf { d.sharesLocation }?.json(), "updated_at" to d.positionAt?.takeIf { d.sharesLocation })
    }
    r.put("admin/drivers/{id}/password") { c -> admin(c); setPassword(c, driver(c)); NoContent }

    r.get("admin/products") { c -> admin(c); c.paged(c.state.products.values.toList()) { adminProduct(c.state, it) } }
    r.post("admin/products") { c ->
        admin(c)
        val p = Product(c.state.id(), "", 0, 0)
        applyAdminForm(c, p)
        c.state.products[p.id] = p
        adminProduct(c.state, p)
    }
    r.put("admin/products/{id}") { c -> admin(c); val p = c.state.product(c.pathLong("id")); applyAdminForm(c, p); adminProduct(c.state, p) }
    r.post("admin/products/{id}/image") { c ->
        admin(c); val p = c.state.product(c.pathLong("id")); p.imageUrl = upload(c, "products"); p.updatedAt = now(); adminProduct(c.state, p)
    }

    r.get("admin/purchase-stores") { c ->
        admin(c)
        c.state.businesses.values.filter { it.catalogStore || it.purchaseLocation != null }.map { mapOf("id" to it.id, "name" to it.name, "municipality" to it.municipality) }
    }

    r.get("admin/commissions") { c ->
        admin(c)
        val delivered = c.state.orders.values.filter { it.status == "delivered" }
        val now = Instant.now()
        fun since(days: Long) = delivered.filter { Instant.parse(it.deliveredAt ?: it.createdAt).isAfter(now.minus(days, ChronoUnit.DAYS)) }.sumOf { it.commission }
        mapOf("today_cents" to delivered.filter { (it.deliveredAt ?: "").startsWith(today()) }.sumOf { it.commission },
            "week_cents" to since(7), "month_cents" to since(30), "total_cents" to delivered.sumOf { it.commission },
            "pending_cents" to c.state.orders.values.filter { it.status !in setOf("delivered", "cancelled") }.sumOf { it.commission },
            "confirmed_orders" to delivered.size)
    }

    r.get("admin/settings") { c -> admin(c); c.state.settings.json() }
    r.put("admin/settings") { c ->
        admin(c); val st = c.state.settings
        if (c.int("version") != st.version) fail(409, "Otra persona cambió la configuración. Recarga antes de guardar.")
        val commission = c.int("commission_bps")?.takeIf { it in 0..10_000 } ?: invalid("commission_bps", "La comisión debe estar entre 0 y 100 %.")
        val meters = c.array("meters")?.map { it.asInt } ?: emptyList()
        val fees = c.array("fees")?.map { it.asInt } ?: emptyList()
        if (meters.size != fees.size || meters.isEmpty()) invalid("meters", "Cada tramo necesita distancia y tarifa.")
        if (meters.zipWithNext().any { (a, b) -> b <= a } || meters.first() <= 0) invalid("meters", "Las distancias deben ir en orden creciente.")
        if (fees.any { it < 0 }) invalid("fees", "Las tarifas no pueden ser negativas.")
        st.commission = commission; st.bands = meters.zip(fees) { m, f -> listOf(m, f) }
        if (c.body.has("service_mode")) st.serviceMode = c.str("service_mode")
        if (c.body.has("minimum_delivery_cents")) st.minimumDelivery = c.int("minimum_delivery_cents")
        if (c.body.has("local_delivery_cents")) st.localDelivery = c.int("local_delivery_cents")
        if (c.body.has("delivery_per_km_cents")) st.perKm = c.int("delivery_per_km_cents")
        c.bool("use_per_km")?.let { st.usePerKm = it }
        st.version += 1
        st.json()
    }
}

private fun admin(c: Call): Account = c.account("admin")

private fun driver(c: Call): Account = c.state.accounts[c.pathLong("id")]?.takeIf { "driver" in it.roles } ?: notFound("El repartidor no existe.")

/** Orders under a payment filter: transfers awaiting reconciliation, cash still to collect, or confirmed. */
private fun payments(s: State, status: String) = s.orders.values.filter { o ->
    !o.privateStore && o.status != "cancelled" && when (status) {
        "pending" -> o.paymentStatus == "pending"
        "cash_due" -> o.paymentMethod == "cash_on_delivery" && o.paymentStatus == "cash_due"
        "confirmed" -> o.paymentStatus == "confirmed"
        else -> false
    }
}

private fun setPassword(c: Call, a: Account) {
    val password = c.str("password").orEmpty()
    if (password.length < 10 || password.toByteArray().size > 72) invalid("password", "La contraseña debe tener entre 10 caracteres y 72 bytes.")
    if (password != c.str("password_confirmation")) invalid("password_confirmation", "Las contraseñas no coinciden.")
    a.password = password
    c.state.tokens.values.removeIf { it == a.id }
}

private fun directory(a: Account) = linkedMapOf<String, Any?>(
    "id" to a.id, "name" to a.name, "phone" to a.phone.orEmpty(), "location" to (a.address?.label ?: a.city), "plan" to a.plan,
    "account_type" to a.type, "created_at" to a.createdAt, "membership_status" to a.membershipStatus,
    // The app reads this as a status code: the stored status, or "expired" once the expiry date has passed.
    "membership_display" to a.membershipStatus?.let { if (a.expires != null && a.expires!! < today()) "expired" else it },
    "expires_on" to a.expires,
)

private fun adminProduct(s: State, p: Product) = linkedMapOf<String, Any?>(
    "id" to p.id, "name" to p.name, "presentation" to p.presentation, "category" to s.categories[p.categoryId]?.name, "active" to p.active,
    "category_id" to p.categoryId, "reference_cents" to p.reference, "image_url" to p.imageUrl, "demo_image_index" to p.demoImage,
    "barcode" to p.barcode, "purchase_business_id" to p.purchaseBusinessId, "catalog_status" to if (p.active) p.catalogStatus else "inactive",
)

private fun applyAdminForm(c: Call, p: Product) {
    val name = c.required("name", "nombre")
    if (name.length > 120) invalid("name", "El nombre admite hasta 120 caracteres.")
    val category = c.long("category_id")?.takeIf { it in c.state.categories } ?: invalid("category_id", "Elige una categoría.")
    val price = c.long("reference_cents")?.takeIf { it in 1..100_000_000 } ?: invalid("reference_cents", "Indica un precio válido.")
    val presentation = c.str("presentation")?.trim()?.ifEmpty { null }
    if ((presentation?.length ?: 0) > 100) invalid("presentation", "La presentación admite hasta 100 caracteres.")
    val barcode = c.str("barcode")?.trim()?.ifEmpty { null }
    if (barcode != null && !barcode.matches(Regex("[0-9A-Za-z-]{1,32}"))) invalid("barcode", "El código de barras no es válido.")
    c.required("purchase_origin", "origen de la compra")
    val store = c.long("purchase_business_id")
    if (store != null && store !in c.state.businesses) invalid("purchase_business_id", "El comercio de compra no existe.")
    p.name = name; p.categoryId = category; p.reference = price; p.presentation = presentation; p.barcode = barcode
    p.purchaseBusinessId = store; p.active = c.bool("active") ?: true; p.updatedAt = now()
}
