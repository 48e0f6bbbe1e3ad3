/*
 * Holds the app's shopping cart and delivery-fee state for the UI, using a Retrofit API client and
 * the local database's catalog. deliveryEstimate writes fetched estimates to shared preferences,
 * and cachedDeliveryEstimate and serviceInProducts read them back, so a fresh cached value exists
 * only after a fetch. Every cart edit from add, removeOne, custom and quantity goes through
 * changeCart, which persists the new lines offline before replacing cart. Staff logins run inside
 * task and pass the API result to activateDriver.
 */
package com.jalritec.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonParseException
import com.jalritec.app.data.Api
import com.jalritec.app.data.CatalogRepository
import com.jalritec.app.data.DeliveryEstimate
import com.jalritec.app.data.DeliveryEstimateInput
import com.jalritec.app.data.GoogleCredential
import com.jalritec.app.data.Line
import com.jalritec.app.data.Point
import com.jalritec.app.data.Product
import com.jalritec.app.data.StaffLogin
import com.jalritec.app.data.TlenDatabase
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TlenViewModel(application: Application) : AndroidViewModel(application) {
    private val api = Retrofit.Builder()
        .baseUrl("https://shop.example/api/v1/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
    private val database = TlenDatabase.get(application)
    private val catalog = CatalogRepository(api, database.catalog())

    suspend fun refreshServiceMode() {
        // The last known service mode stays when the estimate can't be fetched.
        try {
            // With null business, origin and destination this asks for the independent estimate.
            // The also-block then updates serviceInProducts and, because origin is null, caches a
            // non-round-trip fee under "independent".
            deliveryEstimate(null, null, null)
        } catch (e: IOException) {
        } catch (e: HttpException) {
        } catch (e: JsonParseException) {
        }
    }
    private val deliveryEstimates = application.getSharedPreferences("jalritec_delivery_estimates", 0)
    /**
     * Starts as true until an estimate reporting a service mode has been stored. The setter is
     * private, so only deliveryEstimate changes it.
     */
    var serviceInProducts by mutableStateOf(deliveryEstimates.getBoolean("service_in_products", true)); private set
    fun cachedDeliveryEstimate(businessId: Long?): DeliveryEstimate? {
        // Estimates are cached per business, or under "independent" for local orders.
        val key = businessId?.toString() ?: "independent"
        if (deliveryEstimates.contains(key)) {
            // A stored rate of -1 marks an absent commission, so any negative value reads back as
            // null.
            val rate = deliveryEstimates.getInt("$key.rate", -1).takeIf { it >= 0 }
            return DeliveryEstimate(
                deliveryEstimates.getLong(key, 0),
                rate,
                destination = if (businessId == null) "local" else "business"
            )
        }
        // Falls back to the business's delivery value with no rate. With a null businessId nothing
        // matches, so the result is null.
        val business = businesses.firstOrNull { businessId != null && it.id == businessId } ?: return null
        return DeliveryEstimate(business.delivery, null)
    }
    suspend fun deliveryEstimate(
        businessId: Long?,
        origin: Point?,
        destination: Point?,
        productIds: List<Long> = emptyList()
    ) = api.deliveryEstimate(DeliveryEstimateInput(businessId, origin, destination, productIds)).also {
        // Only estimates without a business decide the service mode. For example, serviceMode
        // "product" sets true and any other non-null mode sets false.
        if (businessId == null && it.serviceMode != null) {
            serviceInProducts = it.serviceMode == "product"
            deliveryEstimates.edit().putBoolean("service_in_products", serviceInProducts).apply()
        }
        // Only fees computed without an origin and not for a round trip are cached, so each key
        // holds a base fee. A null customCommission is stored as -1.
        if (origin == null && it.deliveryMode != "round_trip" && it.fee != null) {
            val key = businessId?.toString() ?: "independent"
            deliveryEstimates.edit().putLong(key, it.fee).putInt("$key.rate", it.customCommission ?: -1).apply()
        }
    }

    // Products without a business and without a stored id match their cart line by demo image.
    private fun cartIndex(product: Product) = cart.indexOfFirst {
        it.product == product.id || (product.businessId == null && it.businessId == null &&
            product.demoImage != null && it.demoImage == product.demoImage)
    }

    fun count(product: Product) = cart.getOrNull(cartIndex(product))?.quantity ?: 0

    suspend fun cartProducts(lines: List<Line>): List<Product> {
        val ids = lines.mapNotNull { it.product }.distinct()
        val cached = if (ids.isEmpty()) emptyList() else database.catalog().productsById(ids)
        val examples = emptyList<Product>()
        // distinctBy keeps the first occurrence, so an in-memory product wins over a database copy
        // with the same id.
        return (products + cached + examples).distinctBy { it.id }
    }

    fun add(product: Product, units: Int = 1): Boolean {
        if (units !in 1..50) return false
        // All lines must share the product's businessId and purchaseBusinessId, so one cart never
        // mixes sellers or purchase sources.
        if (cart.any { it.businessId != product.businessId }) {
            message = "Completa tu carrito actual antes de comprar en otro negocio."; return false
        }
        if (cart.any { it.purchaseBusinessId != product.purchaseBusinessId }) {
            message = "Completa por separado los pedidos locales o de distintos establecimientos."; return false
        }
        // The limit counts units already in the cart: with 48 present, adding 3 gives 51 and is
        // refused.
        if (count(product) + units > 50) { message = "Puedes elegir hasta 50 unidades por producto."; return false }
        val index = cartIndex(product)
        if (index >= 0) {
            // A product already in the cart grows its existing line instead of gaining a second
            // one.
            quantity(index, cart[index].quantity + units)
            return true
        }
        // The 30-line limit applies only when a new line would be added.
        if (cart.size >= 30) { message = "Alcanzaste el límite del carrito."; return false }
        return changeCart(cart + Line(
            product.id.takeIf { it > 0 },
            product.name,
            null,
            units,
            product.demoImage,
            product.businessId,
            product.purchaseBusinessId,
            product.purchaseBusinessName
        ))
    }

    fun removeOne(product: Product) {
        val index = cartIndex(product)
        // Reaching 0 removes the line through quantity. A product that is not in the cart is
        // ignored.
        if (index >= 0) quantity(index, cart[index].quantity - 1)
    }

    private fun changeCart(lines: List<Line>): Boolean {
        // cart changes only after saveOffline succeeds, which keeps memory and offline state in
        // step.
        if (!saveOffline(offline.copy(cart = lines))) return false
        cart = lines
        return true
    }

    fun custom(name: String, price: Long) {
        // Custom lines carry their own price and no business, so they are refused while any
        // business line is in the cart.
        if (cart.any { it.businessId != null || it.purchaseBusinessId != null }) {
            message = "Completa primero el pedido del negocio."; return
        }
        if (cart.size >= 30) { message = "Alcanzaste el límite del carrito."; return }
        changeCart(cart + Line(null, name, price, 1))
    }

    fun quantity(index: Int, value: Int) {
        // Out-of-range values are silently ignored. 0 removes the line at index, and any other
        // value replaces that line's quantity.
        if (value !in 0..50) return
        changeCart(if (value == 0) cart.filterIndexed { lineIndex, _ -> lineIndex != index }
            else cart.mapIndexed { lineIndex, line -> if (lineIndex == index) line.copy(quantity = value) else line })
    }

    fun driverLogin(form: StaffLogin) = task { activateDriver(api.staffLogin(form)) }

    fun googleDriverLogin(credential: GoogleCredential) = task {
        // The role is set to "driver" whatever the credential carried.
        activateDriver(api.googleStaffLogin(credential.copy(role = "driver")))
    }
}
