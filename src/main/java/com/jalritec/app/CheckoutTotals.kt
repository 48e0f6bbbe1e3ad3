/*
 * Works out and shows checkout prices: a debounced delivery quote with error fallbacks, product
 * and line prices with a 5% service fee, loyalty-point discounts, and the totals panel.
 * rememberDeliveryPrice yields a DeliveryPrice that CheckoutTotals reads along with the product
 * subtotal, the service fee, the tip and any discounts. estimatedCheckoutTotal stays null until
 * every part is known, so the panel shows pending text rather than a partial sum. For orders
 * without a business, serviceInProducts decides whether the fee is added to product prices
 * (displayPrice, estimatedLineTotal) or shown as its own service amount (estimatedServiceFee),
 * never both.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonParseException
import com.jalritec.app.data.Line
import com.jalritec.app.data.LoyaltyBalance
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.app.domain.money
import kotlinx.coroutines.delay
import retrofit2.HttpException
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

@Composable
fun rememberDeliveryPrice(
    vm: TlenViewModel,
    active: Boolean,
    businessId: Long?,
    origin: Point? = null,
    destination: Point? = null,
    lines: List<Line> = emptyList(),
): DeliveryPrice {
    // Only distinct product ids go into the key below, so changing a line's quantity does not
    // trigger a new quote.
    val productIds = lines.mapNotNull { it.product }.distinct()
    val hasPurchaseStores = lines.any { it.purchaseBusinessId != null }
    // The origin is only used without a business and once a destination is known; the destination
    // is only quoted when there is something to route to it.
    val startPoint = origin?.takeIf { businessId == null && destination != null }
    val endPoint = destination
        ?.takeIf { startPoint != null || businessId != null || productIds.isNotEmpty() }
        ?.copy(label = "")
    // A reference quote has no custom origin and no purchase stores, and it has either no business
    // or no destination. Only this kind is seeded from the cache and kept on transient errors.
    val usesReferenceQuote = startPoint == null && !hasPurchaseStores && (businessId == null || endPoint == null)
    // Seeding from the cache lets the first frame show a price before the request returns; when
    // inactive the state simply stays at an empty DeliveryPrice.
    val initial = if (active && usesReferenceQuote) vm.cachedDeliveryEstimate(businessId) else null
    // Any change to these inputs restarts produceState and cancels the running coroutine. This
    // makes the 300 ms delay a debounce: a new destination picked within that window drops the
    // pending request.
    val state = key(active, businessId, startPoint, endPoint, productIds, hasPurchaseStores) {
        produceState(DeliveryPrice(initial)) {
            // Keeps the current value only if it is a reference quote that already has an
            // estimate; otherwise it shows a pending message with no estimate.
            fun retainedPrice(): DeliveryPrice = if (usesReferenceQuote && value.estimate != null) value else DeliveryPrice(issue = "Delivery pendiente de calcular")
            if (active) {
                if (endPoint != null) delay(300)
                value = try {
                    DeliveryPrice(vm.deliveryEstimate(businessId, startPoint, endPoint, productIds))
                } catch (error: HttpException) {
                    val code = error.code()
                    // A 4xx other than 429 counts as a definite refusal and shows a message with
                    // no fee. A 429, a 5xx, network errors and malformed JSON fall back to
                    // retainedPrice.
                    if (code in 400..499 && code != 429) {
                        DeliveryPrice(
                            issue = if (startPoint == null && !hasPurchaseStores) "La tarifa de delivery no está disponible." else "No se pudo cotizar el envío desde el establecimiento.",
                        )
                    } else retainedPrice()
                } catch (_: IOException) {
                    retainedPrice()
                } catch (_: JsonParseException) {
                    retainedPrice()
                }
            }
        }
    }
    return state.value
}

/** Customer-facing product price: the reference price, else the estimate. */
val Product.originalPrice: Long get() = reference ?: estimated

/**
 * Product price shown to the customer. Products without a business get the service fee added
 * when the service is priced into products.
 */
fun Product.displayPrice(serviceInProducts: Boolean): Long {
    val base = originalPrice
    return base + if (serviceInProducts && businessId == null) serviceFee(base) else 0L
}

/**
 * Adds 5% with half-up rounding in integer arithmetic, e.g. 10 → (5_000 + 5_000) / 10_000 = 1, and
 * 12_345 → 6_177_500 / 10_000 = 617.
 */
private fun serviceFee(productTotal: Long): Long = (productTotal * 500L + 5_000L) / 10_000L

/**
 * Uses the product's display price when given. Otherwise it uses the line's own estimate, but only
 * for lines with no product and no demoImage. Example: estimate 1_000 with no business, fee in
 * products and quantity 3 gives (1_000 + 50) × 3 = 3_150. The result is null when neither price
 * source applies.
 */
fun Line.estimatedLineTotal(product: Product?, serviceInProducts: Boolean): Long? =
    (product?.displayPrice(serviceInProducts) ?: estimate
        ?.takeIf { this.product == null && demoImage == null }
        ?.let { est -> est + if (serviceInProducts && businessId == null) serviceFee(est) else 0L })?.times(quantity)

/**
 * A null subtotal stays null, which keeps the checkout total pending.
 */
fun estimatedServiceFee(products: Long?, businessId: Long?, serviceInProducts: Boolean): Long? =
    products?.let { productTotal ->
        if (businessId == null && !serviceInProducts) serviceFee(productTotal) else 0L
    }

/** Sum of all parts, or null while any part is still unknown. */
fun estimatedCheckoutTotal(products: Long?, delivery: Long?, tip: Long?, service: Long?): Long? =
    if (products == null || delivery == null || tip == null || service == null) null else products + delivery + tip + service

/**
 * Points discount for a checkout total, or null when the wallet can't redeem for it
 * (disabled, below min order, below min points).
 */
fun LoyaltyBalance.discountFor(total: Long?): PointsDiscount? {
    if (!redeemEnabled || total == null || total <= 0L) return null
    if (total < minOrder) return null
    if (pointValue <= 0L) return null
    // Points needed to exactly cover the total (ceiling division); the wallet may hold more.
    val needed = (total - 1L) / pointValue + 1L
    val spend = minOf(points, needed)
    if (spend < minPoints || spend <= 0L) return null
    // When the wallet covers the whole total, the value is the total itself (1_050, not 11 × 100 =
    // 1_100), so the discount never exceeds the total. With only 5 points the value is 500.
    val value = if (spend == needed) total else pointValue * spend
    return PointsDiscount(spend, value)
}

@Composable
fun CheckoutTotals(
    products: Long?,
    delivery: DeliveryPrice,
    service: Long?,
    tip: Long? = 0L,
    points: PointsDiscount? = null,
    referral: Long = 0L,
    serviceIncluded: Boolean = false,
) {
    val estimate = delivery.estimate
    // Both discounts are subtracted only after all four parts are known.
    val total = estimatedCheckoutTotal(products, estimate?.fee, tip, service)
        ?.let { it - ((points?.amount ?: 0L) + referral) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // The heading switches to an amount to pay whenever any discount applies.
            Text(
                if (points == null && referral <= 0L) "Total estimado" else "Total a pagar",
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
            )
            Text(
                total?.let { money(it) } ?: "Por calcular", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black,
            )
        }
        PriceBreakdownRow("Subtotal de productos", products?.let { money(it) } ?: "Pendiente")
        // The service row is hidden when the service is already included.
        if (!serviceIncluded) PriceBreakdownRow("Costo del servicio", service?.let { money(it) } ?: "Pendiente")
        PriceBreakdownRow(
            deliveryPriceLabel(estimate?.deliveryMode, estimate?.minimumApplied == true),
            estimate?.fee?.let { money(it) } ?: when {
                estimate?.deliveryMode == "round_trip" && delivery.issue == null -> "Marca la entrega"
                delivery.issue == null -> "Calculando…"
                else -> "Pendiente"
            },
        )
        // The check also smart-casts estimate to non-null for the label call.
        if (estimate?.billableMeters != null && estimate.ratePerKm != null) {
            Text(
                roundTripLabel(estimate.billableMeters, estimate.ratePerKm),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A zero tip hides the row; an undecided (null) tip shows as pending.
        if (tip != 0L) PriceBreakdownRow("Propina", tip?.let { money(it) } ?: "Pendiente")
        // Fidepuntos discount row, only rendered when a discount is in effect.
        if (points != null) PriceBreakdownRow(
            "Fidepuntos (${points.points})", "−${money(points.amount)}",
        )
        // Referral credit row, independent of Fidepuntos.
        if (referral > 0L) PriceBreakdownRow(
            "Crédito de referidos", "−${money(referral)}",
        )
        // Any quote issue message is shown below the breakdown.
        delivery.issue?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The minimum-fee flag takes priority over the delivery mode.
 */
fun deliveryPriceLabel(mode: String?, minimumApplied: Boolean): String = when {
    minimumApplied -> "Envío mínimo aplicado"
    mode == "local" -> "Envío estándar"
    mode == "round_trip" -> "Envío de ida y vuelta"
    mode == "driver_agreement" -> "Envío con tarifa fija"
    else -> "Costo del envío"
}

fun roundTripLabel(meters: Int, rate: Long): String {
    // Meters become kilometers in the es-DO format with at most two decimals, e.g. 1_500 → 1.5 km.
    val kilometers = NumberFormat.getNumberInstance(Locale.forLanguageTag("es-DO"))
        .apply { maximumFractionDigits = 2 }.format(meters / 1_000.0)
    return "$kilometers km × ${money(rate)} por km"
}

@Composable
private fun PriceBreakdownRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}
