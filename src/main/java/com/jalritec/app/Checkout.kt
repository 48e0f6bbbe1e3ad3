/*
 * The checkout screen the root shows once checkout is requested and a customer session exists.
 * It gathers the delivery address (AddressEditor, with map and device location), a reference, the
 * store and driver choice (CheckoutStepCardContent), the invoice preference (CheckoutFiscalColumn), the
 * payment method offered by the server (PaymentOption), and the use of loyalty points or referral
 * credit, shows the totals with the delivery estimate (CheckoutTotals), and then queues the order
 * in the view model, whose sync sends it. With reviewId, it rewrites that queued order instead.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.Checkout
import com.jalritec.app.data.InvoicePreference
import com.jalritec.app.data.LoyaltyBalance
import com.jalritec.app.data.PaymentMethod
import com.jalritec.app.data.Point
import com.jalritec.app.data.PreferredDriver
import com.jalritec.app.data.Product
import com.jalritec.app.data.PurchasePlace
import com.jalritec.app.data.ReferralBalance
import com.jalritec.app.domain.money
import java.util.concurrent.CancellationException

@Composable
fun Checkout(model: TlenViewModel, reviewId: String?, onDone: () -> Unit, onBack: () -> Unit) {
    // The order is looked up in the offline queue by id. If no queued order has that id, queued is
    // null and the screen works as a new checkout from the cart.
    val queued = reviewId?.let { id -> model.offline.queue.firstOrNull { it.id == id } }
    val previous = queued?.checkout
    // When revising, the queued order's lines are used. Otherwise the current cart is used.
    val lines = previous?.items ?: model.cart
    val token = model.session?.token
    // The queued order's business wins over the first line's business.
    val businessId = previous?.businessId ?: lines.firstOrNull()?.businessId
    // The business is searched only in model.businesses. If it is not there, business is null and
    // a fiscal receipt is never offered.
    val business = model.businesses.firstOrNull { it.id == businessId }
    // The purchase store comes from the first line. When it is set, the nearby store picker below
    // is skipped.
    val purchaseStoreId = lines.firstOrNull()?.purchaseBusinessId
    val purchaseStoreName = lines.firstOrNull()?.purchaseBusinessName

    // These states use remember without keys. They take the queued order's values, or the profile
    // and session defaults, once when the screen enters composition, and later profile changes do
    // not overwrite them.
    val destination = remember { mutableStateOf(previous?.destination ?: model.customerProfile?.address) }
    val reference = remember { mutableStateOf(previous?.destination?.reference ?: model.session?.addressReference.orEmpty()) }
    // Choosing a purchase store starts on only if the queued order had an origin.
    val chooseStore = remember { mutableStateOf(previous?.origin != null) }
    val purchaseReference = remember { mutableStateOf(previous?.origin?.reference.orEmpty()) }
    val from = remember { mutableStateOf<Point?>(previous?.origin) }
    val picked = remember { mutableStateOf<PurchasePlace?>(null) }
    // The saved preferred driver is preselected. Its priority, below, still starts off for a new
    // order.
    val preferred = remember { mutableStateOf<PreferredDriver?>(model.customerPreferences.driver) }
    val choosingDriver = remember { mutableStateOf(false) }
    // Priority starts on only when the queued order named a driver. Picking a driver later also
    // turns it on.
    val givePriority = remember { mutableStateOf(previous?.preferredDriverId != null) }
    // Only an invoice type of "fiscal" starts the fiscal option checked.
    val fiscal = remember { mutableStateOf(previous?.invoice?.type == "fiscal") }
    val taxId = remember { mutableStateOf(previous?.invoice?.taxId.orEmpty()) }
    val legalName = remember { mutableStateOf(previous?.invoice?.legalName.orEmpty()) }
    var payment by remember { mutableStateOf(previous?.paymentMethod ?: model.customerPreferences.payment) }
    var usePoints by remember { mutableStateOf(previous?.usePoints == true) }
    var useReferral by remember { mutableStateOf(previous?.useReferralCredit == true) }

    // The payment methods load once. A failure falls back to cash alone so the order can still be
    // paid. While the value is null, no option is listed.
    val methods by produceState<List<String>?>(null) {
        value = try { model.paymentMethods() } catch (e: CancellationException) { throw e } catch (_: Exception) { listOf(PaymentMethod.CASH) }
    }
    // Without a token no request is made and the value stays null, which hides the points row.
    val loyalty by produceState<LoyaltyBalance?>(null, token) {
        if (token != null) value = try { model.loyaltyBalance(token) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }
    // Referral credit follows the same rule: no token or a failed load leaves null and hides its
    // row.
    val referral by produceState<ReferralBalance?>(null, token) {
        if (token != null) value = try { model.referralBalance(token) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
    }
    // Products are fetched again only when the set of lines or their images changes.
    val products by produceState(emptyList<Product>(), lines.map { it.product to it.demoImage }) {
        value = if (lines.isEmpty()) emptyList() else model.cartProducts(lines)
    }

    // The typed store is kept in from even when store choice is off. It is only ignored, so
    // turning the choice back on restores it.
    val origin = from.value.takeIf { chooseStore.value }
    // The driver's fixed delivery applies only while priority is on.
    val fixedDelivery = preferred.value?.fixedDelivery?.takeIf { givePriority.value }
    // withAgreedFee receives the fixed delivery fee, which is null whenever driver priority is
    // off.
    val delivery = rememberDeliveryPrice(model, lines.isNotEmpty(), businessId, origin, destination.value, lines).withAgreedFee(fixedDelivery)
    val lineTotals = lines.mapNotNull { it.estimatedLineTotal(it.catalogProduct(products), model.serviceInProducts) }
    // The subtotal exists only when every line has an estimated total.
    val subtotal = lineTotals.takeIf { it.size == lines.size }?.sum()
    val service = estimatedServiceFee(subtotal, businessId, model.serviceInProducts)
    // The tip is always 0 on this screen. The same 0 is passed to CheckoutTotals and stored in the
    // Checkout.
    val total = estimatedCheckoutTotal(subtotal, delivery.estimate?.fee, 0L, service)
    // Points apply only when checked and when discountFor returns a discount for this total.
    val points = loyalty?.discountFor(total)?.takeIf { usePoints }
    // The credit is capped at what remains after points, and never goes below zero. For example,
    // 50000 available, a total of 30000 and 5000 in points give 25000. With no total, 0 minus the
    // points gives a negative value, which is coerced to 0.
    val credit = referral?.available?.takeIf { useReferral && it > 0L }
        ?.let { available -> minOf(available, (total ?: 0L) - (points?.amount ?: 0L)).coerceAtLeast(0L) } ?: 0L

    // The driver picker opens only with a token. Choosing a driver turns priority on and closes
    // the picker.
    if (choosingDriver.value && token != null) PreferredDriverPicker(model, token, { choosingDriver.value = false }) {
        preferred.value = it
        givePriority.value = true
        choosingDriver.value = false
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Completar pedido", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onBack) { Text("Volver") }
        }
        AddressEditor("Dirección de entrega", "Calle, número, sector y municipio", destination.value, { destination.value = it }, showMap = true, enabled = !model.busy)
        DeliveryReferenceField(reference.value, { reference.value = it }, !model.busy)
        // CheckoutStepCardContent receives the mutable states themselves and writes the store and
        // driver choices into them.
        with(CheckoutStepCardContent(
            purchaseStoreId, purchaseStoreName, chooseStore, purchaseReference, preferred.value?.id, preferred.value,
            token, choosingDriver, fixedDelivery, from, givePriority,
        )) { Content() }
        // The nearby picker and the store editor appear only when the lines do not already name a
        // purchase store.
        if (chooseStore.value && purchaseStoreId == null) {
            NearbyPurchasePlaces(destination.value, model::nearbyPurchasePlaces) { place ->
                picked.value = place
                // A picked place becomes the origin point, and its reference fills the store
                // reference field.
                from.value = Point(place.name, place.lat, place.lon)
                purchaseReference.value = place.reference.orEmpty()
            }
            // A picked place starts the editor over with its name.
            key(picked.value) { AddressEditor("Tienda de compra", "Nombre del comercio y municipio", from.value, { from.value = it }, offerDeviceLocation = false, enabled = !model.busy, showMap = true) }
            DeliveryReferenceField(purchaseReference.value, { purchaseReference.value = it }, !model.busy)
        }
        // Whether the business offers a fiscal receipt is passed in. The enable rule and the
        // stored invoice below check the same flag.
        CheckoutFiscalColumn(fiscal, taxId, legalName, business?.offersFiscalReceipt == true, businessId, model)
        Text("Forma de pago", style = MaterialTheme.typography.titleMedium)
        // While the methods are still loading (null), no payment option is drawn.
        methods.orEmpty().forEach { method ->
            val transfer = method == PaymentMethod.TRANSFER
            PaymentOption(
                PaymentMethod.label(method),
                if (transfer) "El pedido espera la confirmación del pago." else "Pagas al recibir tu pedido.",
                transfer, payment == method,
            ) { payment = method }
        }
        loyalty?.let { balance ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox is disabled when this total gives no discount. points is recomputed
                // from the total anyway, so a stale check does not apply a discount.
                Checkbox(usePoints, { usePoints = it }, enabled = balance.discountFor(total) != null)
                Text("Usar mis Fidepuntos (${balance.points})")
            }
        }
        // The referral row appears only when some credit is available.
        referral?.takeIf { it.available > 0L }?.let { balance ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(useReferral, { useReferral = it })
                Text("Usar crédito de referidos (${money(balance.available)})")
            }
        }
        // The last argument is true only when the service fee is included in product prices and
        // there is no business.
        CheckoutTotals(subtotal, delivery, service, 0L, points, credit, model.serviceInProducts && businessId == null)
        // The address is read once here, so the click and the enable check see the same value.
        val address = destination.value
        // Saving also requires a non-blank address label and a payment method. When the fiscal
        // option is checked and the business offers it, a tax id of 9 to 11 characters and a legal
        // name are required too. For example, an 8-character id keeps the button disabled.
        CartAction(
            if (queued != null) "Guardar y reenviar pedido" else "Confirmar pedido",
            {
                // The budget uses the offline budgetCents first, then the estimated total, then
                // the subtotal, and finally 0. The driver id is stored only with priority on. A
                // fiscal invoice is stored only when the business offers one, otherwise "consumer"
                // is used even if the box was checked. requireNotNull(address) relies on the
                // enable check above.
                val checkout = Checkout(
                    items = lines,
                    origin = origin?.copy(reference = purchaseReference.value.trim().ifBlank { null }),
                    destination = requireNotNull(address).copy(reference = reference.value.trim().ifBlank { null }),
                    budget = model.offline.budgetCents ?: total ?: subtotal ?: 0L,
                    tip = 0L,
                    businessId = businessId,
                    paymentMethod = payment,
                    usePoints = points != null,
                    useReferralCredit = credit > 0L,
                    preferredDriverId = preferred.value?.id?.takeIf { givePriority.value },
                    invoice = if (fiscal.value && business?.offersFiscalReceipt == true) InvoicePreference("fiscal", taxId.value, legalName.value.trim())
                        else InvoicePreference("consumer"),
                    fixedDelivery = fixedDelivery,
                )
                // revisePending returns whether the revision was accepted. The screen closes only
                // when it was.
                if (queued != null) {
                    if (model.revisePending(queued.id, checkout)) onDone()
                } else {
                    model.queueOrder(checkout)
                    // The screen closes only if the cart is empty right after queueOrder.
                    // Otherwise it stays open, and the view model's message explains why.
                    if (model.cart.isEmpty()) onDone()
                }
            },
            lines.isNotEmpty() && address != null && address.label.isNotBlank() && payment != null && !model.busy && !model.syncing &&
                (!fiscal.value || business?.offersFiscalReceipt != true || (taxId.value.length in 9..11 && legalName.value.isNotBlank())),
        )
    }
}
