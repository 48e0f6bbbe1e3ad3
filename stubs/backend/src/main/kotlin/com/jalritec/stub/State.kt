/*
 * Stand-in for the app's backend (not the real server): the in-memory state (accounts, tokens,
 * categories, businesses, products, orders, chat and calls, settings), the seed loader and the
 * shared computations (delivery fee, order pricing, JSON shapes of the app's data classes).
 */
package com.jalritec.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

data class Pt(val label: String, val lat: Double, val lon: Double, val reference: String? = null) {
    fun json() = linkedMapOf<String, Any?>("label" to label, "lat" to lat, "lon" to lon, "reference" to reference)
    companion object {
        fun of(o: JsonObject?): Pt? {
            if (o == null) return null
            val lat = o.get("lat")?.takeUnless { it.isJsonNull }?.asDouble ?: return null
            val lon = o.get("lon")?.takeUnless { it.isJsonNull }?.asDouble ?: return null
            val ref = o.get("reference")?.takeUnless { it.isJsonNull }?.asString
            return Pt(o.get("label")?.takeUnless { it.isJsonNull }?.asString ?: "", lat, lon, ref)
        }
    }
}

class Review(val stars: Int, val comment: String?, val at: String) {
    fun json() = linkedMapOf<String, Any?>("stars" to stars, "comment" to comment)
}

class Topup(val amount: Long, var status: String, val reference: String)
class RateProposal(var proposed: Long?, var approved: Long?, var status: String?)

class Account(val id: Long, var name: String, var phone: String?, var password: String?, val roles: MutableSet<String>) {
    var email: String? = null
    var cedula: String? = null
    var address: Pt? = null
    var imageUrl: String? = null
    var createdAt: String = now()
    var terms: String = TERMS_VERSION
    var googleLinked = false
    val deviceKeys = mutableSetOf<String>()
    val businessIds = linkedSetOf<Long>()
    // customer
    var preferredPayment: String? = null
    var preferredDriverId: Long? = null
    val favorites = linkedSetOf<Long>()
    var referralCode: String = ""
    var referredBy: Long? = null
    var points: Long = 0
    var referralCredit: Long = 0
    // driver
    var city: String? = null
    var vehicle: String? = null
    var bio: String? = null
    var working = false
    var radiusKm: Int? = null
    var position: Pt? = null
    var positionAt: String? = null
    var sharesLocation = false
    var document: String? = null
    var documentAt: String? = null
    var wallet: Long = 0
    val topups = mutableListOf<Topup>()
    val debits = mutableListOf<Long>()
    var fixedDelivery: Long? = null
    val rateProposals = mutableMapOf<Long, RateProposal>()
    // membership (admin directory)
    var plan: String? = null
    var membershipStatus: String? = null
    var expires: String? = null

    val type: String get() = when {
        "admin" in roles -> "admin"; "merchant" in roles -> "merchant"; "driver" in roles -> "driver"; else -> "customer"
    }
}

class Category(val id: Long, var name: String, val parentId: Long?, var imageUrl: String? = null)

class Business(val id: Long, var name: String, var category: String, var municipality: String) {
    var demo = false
    var active = true
    var delivery: Long = 0
    var imageUrl: String? = null
    var profileImageUrl: String? = null
    var offersFiscalReceipt = false
    var purchaseLocation: Pt? = null
    var primaryColor: String? = null
    var secondaryColor: String? = null
    var welcomeMessage: String? = null
    var audience: String = "public"
    var privateCash: Boolean? = null
    var privateTransferInstructions: String? = null
    var catalogStore = false
    var capacity: Int? = null
    var paidThrough: String? = null
    val gallery = mutableListOf<Pair<Long, String>>()
    val couriers = mutableListOf<Courier>()
    val privateCustomers = linkedMapOf<Long, String>()
    val isPrivate get() = audience == "private"
}

class Courier(val id: Long, var name: String, var phone: String?, var active: Boolean)
class Invitation(val code: String, val businessId: Long, val expiresAt: String, val requiresApproval: Boolean)

class Product(val id: Long, var name: String, var categoryId: Long, var reference: Long) {
    var presentation: String? = null
    var demoImage: Int? = null
    var businessId: Long? = null
    var stock: Int? = null
    var imageUrl: String? = null
    var purchaseBusinessId: Long? = null
    var barcode: String? = null
    var sku: String? = null
    var active = true
    var catalogStatus: String = "published"
    var updatedAt: String = now()
}

class Item(val id: Long, val productId: Long?, val name: String, val quantity: Int, var unit: Long) {
    var originalUnit: Long? = null
    var reason: String? = null
    var presentation: String? = null
    var demoImage: Int? = null
    var imageUrl: String? = null
    var barcode: String? = null
    val total get() = unit * quantity
}

class Message(val id: Long, val senderId: Long, val body: String, val clientId: String?, val sentAt: String) { var readAt: String? = null }
class Signal(val id: Long, val senderId: Long, val kind: String, val payload: String)
class VoiceCall(val id: String, val callerId: Long, val calleeId: Long, var status: String, val at: String) {
    var ringing = false
    var outcomeSeen = mutableSetOf<Long>()
    val signals = mutableListOf<Signal>()
}

class Order(val id: String, val requestId: String, val customerId: Long, val businessId: Long?) {
    var privateStore = false
    val items = mutableListOf<Item>()
    var origin: Pt? = null
    lateinit var destination: Pt
    var budget: Long = 0
    var tip: Long = 0
    var commission: Long = 0
    var serviceRate: Int = 0
    var serviceMode: String = "separate"
    var estimate: Estimate = Estimate(0, "band", false, null, null)
    var paymentMethod: String = "cash_on_delivery"
    var paymentStatus: String = "cash_due"
    var paymentReference: String? = null
    var pointsDiscount: Long = 0
    var referralDiscount: Long = 0
    var invoice: JsonObject? = null
    var status: String = "pending"
    var driverId: Long? = null
    var courierId: Long? = null
    var preferredDriverId: Long? = null
    var createdAt: String = now()
    var confirmedAt: String? = null
    var deliveredAt: String? = null
    var cashCollectedAt: String? = null
    var platformReceived = false
    var driverFee: Long? = null // the commission on the delivery fee, kept when the driver accepts
    val events = mutableListOf<Triple<String, String, String>>()
    val notes = mutableListOf<Pair<String, String>>()
    val messages = mutableListOf<Message>()
    val calls = mutableListOf<VoiceCall>()
    val ratings = linkedMapOf<String, Review>() // "rater>target"
    val declinedBy = mutableSetOf<Long>()

    val goods get() = items.sumOf { it.total }
    val delivery get() = estimate.fee
    val total get() = (goods + commission + delivery + tip - pointsDiscount - referralDiscount).coerceAtLeast(0)
    val driverEarnings get() = delivery + tip - (driverFee ?: 0)
    val merchantCents get() = goods
    fun event(reason: String, actor: String) { events += Triple(reason, actor, now()) }
}

/** The service fee as checkout shows it (CheckoutTotals' serviceFee): rounded half up, on each unit when priced into products. */
fun serviceFee(o: Order): Long =
    if (o.serviceMode == "product") o.items.sumOf { (it.unit * o.serviceRate + 5_000) / 10_000 * it.quantity } else (o.goods * o.serviceRate + 5_000) / 10_000

data class Estimate(val fee: Long, val mode: String, val minimumApplied: Boolean, val billableMeters: Int?, val ratePerKm: Long?)

class Settings {
    var version = 1
    var commission = 1000
    var bands: List<List<Int>> = listOf(listOf(3000, 15000), listOf(6000, 22500), listOf(10000, 30000))
    var serviceMode: String? = "separate"
    var minimumDelivery: Int? = 10000
    var localDelivery: Int? = 12500
    var perKm: Int? = 3500
    var usePerKm = false
    var bankInstructions = "Transfiere al Banco Popular, cuenta 000-000000-0 a nombre de JalriTec SRL, y envía la referencia."
    // loyalty and referrals
    var earnPoints = 1; var earnCents = 10000L; var pointValue = 100L; var minPoints = 50L; var minOrder = 50000L
    var referralReward = 20000L; var referralMinimum = 50000L
    fun rules() = linkedMapOf<String, Any?>(
        "commission_bps" to commission, "bands" to bands, "service_mode" to serviceMode,
        "minimum_delivery_cents" to minimumDelivery, "local_delivery_cents" to localDelivery, "delivery_per_km_cents" to perKm,
    )
    fun json() = linkedMapOf<String, Any?>("version" to version, "rules" to rules())
}

const val TERMS_VERSION = "2026-12-07"

fun now(): String = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
fun today(): String = LocalDate.now(ZoneOffset.UTC).toString()

/** Lower case without accents, for searching. */
fun fold(s: String?): String = Normalizer.normalize(s.orEmpty(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

/** "+1" plus ten digits for a Dominican number; other text unchanged but trimmed. */
fun normalizePhone(raw: String?): String? {
    val digits = raw?.filter { it.isDigit() } ?: return null
    return when {
        digits.length == 10 && digits.take(3) in setOf("809", "829", "849") -> "+1$digits"
        digits.length == 11 && digits.startsWith("1") && digits.substring(1, 4) in setOf("809", "829", "849") -> "+$digits"
        digits.isNotEmpty() && raw.trim().startsWith("+") -> "+$digits"
        else -> null
    }
}

fun haversineMeters(a: Pt, b: Pt): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

class State {
    val settings = Settings()
    var update = linkedMapOf<String, Any?>("versionCode" to 43, "versionName" to "1.1.0", "applicationId" to "com.jalritec.app")
    var termsUrl: String? = null
    val accounts = linkedMapOf<Long, Account>()
    val tokens = mutableMapOf<String, Long>()
    val categories = linkedMapOf<Long, Category>()
    val businesses = linkedMapOf<Long, Business>()
    val products = linkedMapOf<Long, Product>()
    val orders = linkedMapOf<String, Order>()
    val invitations = linkedMapOf<String, Invitation>()
    val ratingNotices = mutableListOf<RatingNotice>()
    val googleNonces = mutableSetOf<String>()
    val uploads = mutableMapOf<String, ByteArray>()
    private var nextId = 1000L
    fun id(): Long = ++nextId

    class RatingNotice(val id: Long, val driverId: Long, val stars: Int, val orderId: String) { var readAt: String? = null; var notified = false }

    fun accountForToken(token: String): Account? = tokens[token]?.let { accounts[it] }
    fun issueToken(account: Account): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = account.id }
    fun byPhone(phone: String?): Account? = normalizePhone(phone)?.let { p -> accounts.values.firstOrNull { it.phone == p } }
    fun account(id: Long) = accounts[id] ?: notFound("Cuenta no encontrada.")
    fun business(id: Long) = businesses[id] ?: notFound("El negocio no existe.")
    fun product(id: Long) = products[id] ?: notFound("El producto no existe.")
    fun order(id: String) = orders[id] ?: notFound("El pedido no existe.")
    fun categoryName(id: Long) = categories[id]?.name ?: "Otros"

    /** The category and all of its descendants. */
    fun categoryTree(id: Long): Set<Long> {
        val out = mutableSetOf(id)
        var grew = true
        while (grew) { grew = categories.values.filter { it.parentId in out && it.id !in out }.map { out.add(it.id) }.isNotEmpty() }
        return out
    }

    fun newReferralCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..12).map { chars.random() }.joinToString("")
            if (accounts.values.none { it.referralCode == code }) return code
        }
    }

    fun newAccount(name: String, phone: String?, password: String?, roles: Collection<String>): Account =
        Account(id(), name, phone, password, roles.toMutableSet()).also { it.referralCode = newReferralCode(); accounts[it.id] = it }

    // ------------------------------------------------------------------ pricing

    fun estimate(businessId: Long?, origin: Pt?, destination: Pt?, fixed: Long? = null): Estimate {
        val s = settings
        val business = businessId?.let { businesses[it] }
        if (fixed != null) return Estimate(fixed, "driver_agreement", false, null, null)
        if (business != null && business.delivery > 0) return Estimate(business.delivery, "business", false, null, null)
        val from = origin ?: business?.purchaseLocation
        if (from == null || destination == null) return Estimate((s.localDelivery ?: s.minimumDelivery ?: 0).toLong(), "local", false, null, null)
        val meters = haversineMeters(from, destination)
        val minimum = (s.minimumDelivery ?: 0).toLong()
        var mode = "band"; var billable: Int? = null; var rate: Long? = null
        var fee: Long
        if (s.usePerKm && s.perKm != null) {
            mode = "round_trip"; billable = (meters * 2).roundToLong().toInt(); rate = s.perKm!!.toLong()
            fee = ceil(billable / 1000.0 * rate).toLong()
        } else {
            val band = s.bands.sortedBy { it[0] }.firstOrNull { meters <= it[0] }
            fee = if (band != null) band[1].toLong() else {
                val last = s.bands.maxByOrNull { it[0] }
                if (last == null) ceil(meters / 1000.0 * (s.perKm ?: 0)).toLong()
                else last[1] + ceil((meters - last[0]) / 1000.0 * (s.perKm ?: 0)).toLong()
            }
        }
        val applied = fee < minimum
        if (applied) fee = minimum
        return Estimate(fee, mode, applied, billable, rate)
    }

    // ------------------------------------------------------------------ JSON shapes

    fun ratingOf(filter: (String, Review) -> Boolean): Map<String, Any?> {
        val all = orders.values.flatMap { o -> o.ratings.entries.filter { (k, v) -> filter(o.id + "|" + k, v) }.map { it.value } }
        return ratingSummary(all)
    }
    fun ratingSummary(all: List<Review>) = linkedMapOf<String, Any?>(
        "count" to all.size, "average" to if (all.isEmpty()) null else (all.sumOf { it.stars }.toDouble() / all.size * 10).roundToLong() / 10.0,
    )
    fun reviewsOfDriver(driverId: Long) = orders.values.filter { it.driverId == driverId }.mapNotNull { it.ratings["customer>driver"] }
    fun reviewsOfBusiness(businessId: Long) = orders.values.filter { it.businessId == businessId }.mapNotNull { it.ratings["customer>business"] }
    fun reviewsOfCustomer(customerId: Long) = orders.values.filter { it.customerId == customerId }
        .flatMap { o -> o.ratings.filterKeys { it.endsWith(">customer") }.values }

    fun businessJson(b: Business) = linkedMapOf<String, Any?>(
        "id" to b.id, "name" to b.name, "category" to b.category, "municipality" to b.municipality, "demo" to b.demo,
        "delivery_cents" to b.delivery, "image_url" to b.imageUrl, "profile_image_url" to b.profileImageUrl,
        "offers_fiscal_receipt" to b.offersFiscalReceipt, "purchase_location" to b.purchaseLocation?.json(),
        "primary_color" to b.primaryColor, "secondary_color" to b.secondaryColor, "welcome_message" to b.welcomeMessage,
        "audience" to b.audience, "private_cash" to b.privateCash, "private_transfer_instructions" to b.privateTransferInstructions,
        "catalog_store" to b.catalogStore,
    )

    fun productJson(p: Product) = linkedMapOf<String, Any?>(
        "id" to p.id, "name" to p.name, "category" to categoryName(p.categoryId), "estimated_cents" to p.reference,
        "updated_at" to p.updatedAt, "presentation" to p.presentation, "demo_image_index" to p.demoImage,
        "reference_cents" to p.reference, "business_id" to p.businessId, "stock" to p.stock, "image_url" to p.imageUrl,
        "purchase_business_id" to p.purchaseBusinessId, "purchase_business_name" to p.purchaseBusinessId?.let { businesses[it]?.name },
        "barcode" to p.barcode, "sku" to p.sku,
    )

    fun preferredDriverJson(d: Account, customer: Account? = null) = linkedMapOf<String, Any?>(
        "id" to d.id, "name" to d.name, "city" to d.city, "rating" to ratingSummary(reviewsOfDriver(d.id)), "working" to d.working,
        "image_url" to d.imageUrl, "fixed_delivery_cents" to (customer?.let { d.rateProposals[it.id]?.approved } ?: d.fixedDelivery),
    )

    fun preferencesJson(a: Account) = linkedMapOf<String, Any?>(
        "payment_method" to a.preferredPayment,
        "driver" to a.preferredDriverId?.let { accounts[it] }?.let { preferredDriverJson(it, a) },
    )

    fun sessionJson(a: Account, token: String) = linkedMapOf<String, Any?>(
        "token" to token, "roles" to a.roles.sorted(), "expires_at" to (System.currentTimeMillis() / 1000 + 30L * 86400),
        "password_configured" to (a.password != null), "preferences" to preferencesJson(a), "customer_image_url" to a.imageUrl,
        "address_reference" to a.address?.reference, "google_sign_in" to false,
        "profile" to linkedMapOf<String, Any?>(
            "name" to a.name, "address" to a.address?.json(), "terms_version" to a.terms, "phone" to a.phone, "id" to a.id,
            "identity_based" to (a.phone == null),
        ),
        "google_linked" to a.googleLinked,
        "invited_business" to null,
    )

    fun orderJson(o: Order) = linkedMapOf<String, Any?>(
        "id" to o.id, "status" to o.status, "total_cents" to o.total, "payment_method" to o.paymentMethod,
        "driver_name" to (o.driverId?.let { accounts[it]?.name } ?: o.courierId?.let { c -> businesses[o.businessId]?.couriers?.firstOrNull { it.id == c }?.name }),
        "business_id" to o.businessId,
    )

    fun receiptJson(o: Order) = linkedMapOf<String, Any?>(
        "status" to o.status, "business_name" to o.businessId?.let { businesses[it]?.name }, "delivery_mode" to o.estimate.mode,
        "delivery_minimum_applied" to o.estimate.minimumApplied, "billable_meters" to o.estimate.billableMeters,
        "delivery_rate_cents_per_km" to o.estimate.ratePerKm,
        "items" to o.items.map {
            linkedMapOf<String, Any?>(
                "name" to it.name, "quantity" to it.quantity, "total_cents" to it.total,
                "original_total_cents" to it.originalUnit?.let { u -> u * it.quantity }, "goods_total_cents" to it.total,
                "original_goods_total_cents" to it.originalUnit?.let { u -> u * it.quantity }, "price_change_reason" to it.reason,
            )
        },
        "goods_cents" to o.goods, "commission_cents" to o.commission, "service_rate_bps" to o.serviceRate, "service_mode" to o.serviceMode,
        "delivery_cents" to o.delivery, "tip_cents" to o.tip, "total_cents" to o.total, "payment_method" to o.paymentMethod,
        "cash_collected_at" to o.cashCollectedAt, "points_discount_cents" to o.pointsDiscount, "referral_discount_cents" to o.referralDiscount,
        "driver" to o.driverId?.let { accounts[it] }?.let { d ->
            linkedMapOf<String, Any?>("name" to d.name, "rating" to ratingSummary(reviewsOfDriver(d.id)), "image_url" to d.imageUrl,
                "city" to d.city, "vehicle" to d.vehicle, "bio" to d.bio)
        },
        "business_id" to o.businessId, "destination" to o.destination.json(), "invoice" to o.invoice,
    )

    // ------------------------------------------------------------------ update file

    fun updateFile(name: String): Pair<Int, String> {
        val id = update["applicationId"]
        return when (name) {
            "$id.json" -> 200 to gson.toJson(update)
            "$id-${update["versionCode"]}.apk" -> 200 to "stand-in APK for version ${update["versionName"]}"
            else -> 404 to gson.toJson(mapOf("message" to "No existe esa actualización."))
        }
    }

    companion object {
        /** Builds the state from seed JSON text (see seed.json); null gives an empty store with default settings. */
        fun fromSeed(text: String?): State {
            val s = State()
            if (text.isNullOrBlank()) return s
            val root = JsonParser.parseString(text).asJsonObject
            fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
            fun JsonObject.l(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asLong
            fun JsonObject.i(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asInt
            fun JsonObject.b(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asBoolean
            fun JsonObject.arr(k: String): List<JsonObject> = (get(k) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
            var maxId = 0L
            root.getAsJsonObject("settings")?.let { o ->
                val st = s.settings
                o.i("commission_bps")?.let { st.commission = it }
                (o.get("bands") as? JsonArray)?.let { b -> st.bands = b.map { pair -> pair.asJsonArray.map { it.asInt } } }
                if (o.has("service_mode")) st.serviceMode = o.s("service_mode")
                if (o.has("minimum_delivery_cents")) st.minimumDelivery = o.i("minimum_delivery_cents")
                if (o.has("local_delivery_cents")) st.localDelivery = o.i("local_delivery_cents")
                if (o.has("delivery_per_km_cents")) st.perKm = o.i("delivery_per_km_cents")
                o.b("use_per_km")?.let { st.usePerKm = it }
                o.s("bank_instructions")?.let { st.bankInstructions = it }
                o.i("earn_points")?.let { st.earnPoints = it }
                o.l("earn_cents")?.let { st.earnCents = it }
                o.l("point_value_cents")?.let { st.pointValue = it }
                o.l("min_points")?.let { st.minPoints = it }
                o.l("min_order_cents")?.let { st.minOrder = it }
                o.l("referral_reward_cents")?.let { st.referralReward = it }
                o.l("referral_minimum_cents")?.let { st.referralMinimum = it }
            }
            root.getAsJsonObject("update")?.let { o -> s.update = gson.fromJson(o, LinkedHashMap::class.java).let { m -> linkedMapOf<String, Any?>().also { out -> m.forEach { (k, v) -> out[k.toString()] = if (v is Double && v % 1.0 == 0.0) v.toLong() else v } } } }
            root.getAsJsonObject("terms")?.let { o -> s.termsUrl = o.s("url") }
            for (o in root.arr("categories")) {
                val c = Category(o.l("id")!!, o.s("name")!!, o.l("parent_id"), o.s("image_url")); s.categories[c.id] = c; maxId = maxOf(maxId, c.id)
            }
            for (o in root.arr("businesses")) {
                val b = Business(o.l("id")!!, o.s("name")!!, o.s("category") ?: "Tienda", o.s("municipality") ?: "Santo Domingo")
                b.delivery = o.l("delivery_cents") ?: 0; b.imageUrl = o.s("image_url"); b.profileImageUrl = o.s("profile_image_url")
                b.offersFiscalReceipt = o.b("offers_fiscal_receipt") ?: false; b.purchaseLocation = Pt.of(o.getAsJsonObject("purchase_location"))
                b.primaryColor = o.s("primary_color"); b.secondaryColor = o.s("secondary_color"); b.welcomeMessage = o.s("welcome_message")
                b.audience = o.s("audience") ?: "public"; b.privateCash = o.b("private_cash"); b.privateTransferInstructions = o.s("private_transfer_instructions")
                b.catalogStore = o.b("catalog_store") ?: false; b.active = o.b("active") ?: true; b.demo = o.b("demo") ?: false; b.capacity = o.i("capacity")
                s.businesses[b.id] = b; maxId = maxOf(maxId, b.id)
            }
            for (o in root.arr("products")) {
                val p = Product(o.l("id")!!, o.s("name")!!, o.l("category_id") ?: 0, o.l("reference_cents") ?: 0)
                p.presentation = o.s("presentation"); p.demoImage = o.i("demo_image_index"); p.businessId = o.l("business_id")
                p.stock = o.i("stock"); p.imageUrl = o.s("image_url"); p.purchaseBusinessId = o.l("purchase_business_id")
                p.barcode = o.s("barcode"); p.sku = o.s("sku") ?: "SKU-${p.id}"; p.active = o.b("active") ?: true
                s.products[p.id] = p; maxId = maxOf(maxId, p.id)
            }
            for (o in root.arr("accounts")) {
                val roles = (o.get("roles") as? JsonArray)?.map { it.asString } ?: listOf("customer")
                val a = Account(o.l("id")!!, o.s("name")!!, normalizePhone(o.s("phone")) ?: o.s("phone"), o.s("password"), roles.toMutableSet())
                a.email = o.s("email"); a.cedula = o.s("cedula"); a.address = Pt.of(o.getAsJsonObject("address")); a.imageUrl = o.s("image_url")
                a.city = o.s("city"); a.vehicle = o.s("vehicle"); a.bio = o.s("bio"); a.working = o.b("working") ?: false
                a.radiusKm = o.i("search_radius_km"); a.position = Pt.of(o.getAsJsonObject("position"))
                if (a.position != null) a.positionAt = now()
                a.wallet = o.l("wallet_cents") ?: 0; a.points = o.l("points") ?: 0; a.fixedDelivery = o.l("fixed_delivery_cents")
                a.plan = o.s("plan"); a.membershipStatus = o.s("membership_status"); a.expires = o.s("expires_on")
                a.referralCode = o.s("referral_code") ?: ""
                (o.get("business_ids") as? JsonArray)?.forEach { a.businessIds += it.asLong }
                s.accounts[a.id] = a; maxId = maxOf(maxId, a.id)
            }
            s.nextId = maxOf(s.nextId, maxId)
            s.accounts.values.filter { it.referralCode.isEmpty() }.forEach { it.referralCode = s.newReferralCode() }
            return s
        }
    }
}
