/*
 * Stand-in for the app's backend (not the real server): public routes that need no session —
 * terms, catalog search with paging, categories, highlights, nearby products and purchase places,
 * affiliated businesses with their products, gallery and reviews, payment methods and the
 * delivery estimate.
 */
package com.jalritec.stub

fun catalogRoutes(r: Router) {
    r.get("terms") { c -> mapOf("version" to TERMS_VERSION, "url" to (c.state.termsUrl ?: c.baseUrl)) }

    r.get("catalog") { c ->
        val s = c.state
        val perPage = (c.qInt("per_page") ?: 20).coerceIn(1, 100)
        val categories = c.qInt("category")?.let { s.categoryTree(it.toLong()) }
        val items = s.products.values.filter { it.active && it.businessId == null && (categories == null || it.categoryId in categories) }
            .filter { matches(c.q("q"), it.name, it.presentation, s.categoryName(it.categoryId), it.barcode, it.sku) }
        c.paged(items, perPage) { s.productJson(it) }
    }

    r.get("catalog/categories") { c ->
        c.state.categories.values.map { mapOf("id" to it.id, "name" to it.name, "parent_id" to it.parentId, "image_url" to it.imageUrl) }
    }

    r.get("categories") { c -> c.state.categories.values.map { mapOf("id" to it.id, "name" to it.name) } }

    r.get("catalog/business-highlights") { c ->
        publicBusinesses(c.state).map { b ->
            linkedMapOf<String, Any?>("key" to "business-${b.id}", "name" to b.name, "logo_url" to b.profileImageUrl,
                "business" to c.state.businessJson(b), "cover_url" to b.imageUrl)
        }
    }

    r.post("catalog/nearby") { c ->
        val s = c.state
        val here = point(c)
        s.products.values.filter { it.active && it.businessId == null }.mapNotNull { p ->
            val place = p.purchaseBusinessId?.let { s.businesses[it] }?.takeIf { it.active } ?: return@mapNotNull null
            val at = place.purchaseLocation ?: return@mapNotNull null
            val d = haversineMeters(here, at).toInt()
            if (d > 25_000) null else Triple(p, place, d)
        }.sortedBy { it.third }.map { (p, place, d) ->
            linkedMapOf("product" to s.productJson(p), "distance_meters" to d, "place" to placeJson(place, d))
        }
    }

    r.post("purchase-places/nearby") { c ->
        val here = point(c)
        c.state.businesses.values.filter { it.active && it.purchaseLocation != null && !it.isPrivate }
            .map { it to haversineMeters(here, it.purchaseLocation!!).toInt() }
            .filter { it.second <= 25_000 }.sortedBy { it.second }.map { (b, d) -> placeJson(b, d) }
    }

    r.get("affiliated-businesses") { c ->
        val items = publicBusinesses(c.state).filter { matches(c.q("q"), it.name, it.category, it.municipality) }
        c.paged(items) { c.state.businessJson(it) }
    }

    r.get("affiliated-businesses/{id}") { c -> c.state.businessJson(publicBusiness(c)) }

    r.get("affiliated-businesses/{id}/products") { c ->
        val b = publicBusiness(c)
        val items = c.state.products.values.filter { it.active && (it.businessId == b.id || (it.businessId == null && it.purchaseBusinessId == b.id)) }
            .filter { matches(c.q("q"), it.name, it.presentation, it.barcode, it.sku) }
        c.paged(items) { c.state.productJson(it) }
    }

    r.get("affiliated-businesses/{id}/gallery") { c -> publicBusiness(c).gallery.map { mapOf("id" to it.first, "image_url" to it.second) } }

    r.get("affiliated-businesses/{id}/reviews") { c ->
        val reviews = c.state.reviewsOfBusiness(publicBusiness(c).id)
        mapOf("summary" to c.state.ratingSummary(reviews), "comments" to reviews.filter { !it.comment.isNullOrBlank() }.sortedByDescending { it.at }.map { it.json() })
    }

    r.get("affiliated-businesses/{id}/review-order") { c ->
        val me = c.account()
        val b = c.state.business(c.pathLong("id"))
        val order = c.state.orders.values.filter { it.customerId == me.id && it.businessId == b.id && it.status == "delivered" }.maxByOrNull { it.createdAt }
        mapOf("order_id" to order?.id)
    }

    r.get("payment-methods") { _ -> mapOf("methods" to listOf("cash_on_delivery", "bank_transfer")) }

    r.post("delivery-estimate") { c ->
        val s = c.state
        val businessId = c.long("business_id")
        val destination = Pt.of(c.obj("destination"))
        var origin = Pt.of(c.obj("origin"))
        if (origin == null) {
            origin = c.array("product_ids")?.mapNotNull { s.products[it.asLong]?.purchaseBusinessId?.let { b -> s.businesses[b]?.purchaseLocation } }?.firstOrNull()
        }
        val e = s.estimate(businessId, origin, destination)
        linkedMapOf<String, Any?>(
            "delivery_cents" to e.fee, "custom_commission_bps" to null, "service_mode" to s.settings.serviceMode,
            "delivery_mode" to e.mode, "delivery_minimum_applied" to e.minimumApplied, "billable_meters" to e.billableMeters,
            "delivery_rate_cents_per_km" to e.ratePerKm,
        )
    }
}

/** Every word of the query (accents and case ignored) occurs in one of the fields; a blank query matches all. */
fun matches(query: String?, vararg fields: String?): Boolean {
    val words = fold(query).split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return true
    val text = fields.joinToString(" ") { fold(it) }
    return words.all { it in text }
}

fun publicBusinesses(s: State) = s.businesses.values.filter { it.active && !it.isPrivate }

private fun publicBusiness(c: Call): Business {
    val b = c.state.businesses[c.pathLong("id")]
    if (b == null || !b.active || b.isPrivate) notFound("La tienda no está disponible.")
    return b
}

private fun point(c: Call): Pt {
    val lat = c.double("lat") ?: invalid("lat", "Indica la ubicación.")
    val lon = c.double("lon") ?: invalid("lon", "Indica la ubicación.")
    return Pt("", lat, lon)
}

private fun placeJson(b: Business, meters: Int) = linkedMapOf<String, Any?>(
    "id" to b.id, "business_id" to b.id, "name" to b.name, "label" to (b.purchaseLocation?.label?.takeIf { it.isNotBlank() } ?: b.name),
    "lat" to b.purchaseLocation?.lat, "lon" to b.purchaseLocation?.lon, "reference" to b.purchaseLocation?.reference,
    "municipality" to b.municipality, "distance_meters" to meters,
)
