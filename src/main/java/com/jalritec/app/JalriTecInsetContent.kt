/*
 * Renders the app's main content inside the window insets by picking one screen from mutable
 * states that the caller owns. On each composition the states are checked in a fixed priority
 * order: an open product, then a business, then an order, then a pending review, and only when all
 * four are null the current tab. Each child screen gets callbacks that write back into these same
 * states, so navigating means setting or clearing a state and letting recomposition pick the new
 * screen.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalritec.app.data.Business
import com.jalritec.app.data.Order
import com.jalritec.app.data.Product
import com.jalritec.app.data.QueuedOrder

/**
 * The inset-padded content column: a progress bar while busy, then the selected product, business,
 * order or pending review, or otherwise the screen of the current tab.
 */
internal class JalriTecInsetContent(
    private val model: TlenViewModel,
    private val tabState: MutableState<Tab>,
    private val catalogStoreIdState: MutableState<Long?>,
    private val contactOrderState: MutableState<String?>,
    private val checkoutReviewIdState: MutableState<String?>,
    private val checkoutLoginState: MutableState<Boolean>,
    private val productState: MutableState<Product?>,
    private val businessState: MutableState<Business?>,
    private val orderState: MutableState<Order?>,
    private val pendingReviewState: MutableState<QueuedOrder?>,
    private val catalogStoreState: MutableState<Business?>,
    private val dark: Boolean,
    private val changeTheme: (Boolean) -> Unit,
    private val privateInitialState: MutableState<Long?>,
    private val privateOpenState: MutableState<Boolean>,
    private val inviteCodeState: MutableState<String>,
    private val privateInviteState: MutableState<String>,
    private val forgetInviteCode: () -> Unit = {},
    private val forgetPrivateInvite: () -> Unit = {},
) {
/**
 * Draws a column padded by the given insets, with the busy bar above whichever screen is chosen.
 */
@Composable
operator fun invoke(insets: PaddingValues) {
    Column(
        Modifier.fillMaxSize().padding(insets),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar is drawn in addition to the screen below it, so content stays visible while work
        // is in progress.
        if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The values are copied into locals so the when branches can smart-cast them to non-null,
        // which a MutableState property read does not allow.
        val product = productState.value
        val business = businessState.value
        val order = orderState.value
        val pending = pendingReviewState.value
        // Branch order sets the priority. Opening a product from a business sets productState
        // while businessState stays set, so the product covers the business, and its back action
        // clears both and lands on the Cart tab.
        when {
            product != null -> ProductDetail(product, model, onBack = {
                productState.value = null
                businessState.value = null
                tabState.value = Tab.Cart
            })
            // Keying on the id drops state remembered inside BusinessDetail when a different
            // business is opened, rather than reusing the previous one's.
            business != null -> key(business.id) {
                // Opening a store filters the catalog to it, closes the business, and switches to
                // Home, where that filter is passed in.
                BusinessDetail(
                    business,
                    model,
                    onSelect = { productState.value = it },
                    onOpenStore = { store ->
                        filterCatalog(catalogStoreState, catalogStoreIdState, store)
                        businessState.value = null
                        tabState.value = Tab.Home
                    },
                )
            }
            order != null -> {
                // Prefer the current copy of the order from the live orders list so updates show in place;
                // fall back to the tapped snapshot if the order is no longer in the list.
                val openOrder = model.orders.find { it.id == order.id } ?: order
                // Contact uses the tapped order's id, which matches openOrder's id because the
                // lookup matched on it.
                OrderDetail(openOrder, model, onContact = { contactOrderState.value = order.id })
            }
            // Keyed by the queued order's id so a different pending review starts fresh, and its
            // id is passed to the checkout check so checkout targets that queued order.
            pending != null -> key(pending.id) {
                CartScreen(
                    model,
                    onBack = { pendingReviewState.value = null },
                    onCheckout = { requireCheckoutLogin(checkoutReviewIdState, checkoutLoginState, pendingReviewState, tabState, pending.id) },
                    reviewOrder = pending,
                )
            }
            else -> when (tabState.value) {
                // Home receives the current store filter from the catalog states and can change it
                // through storeFilter.
                Tab.Home -> {
                    Home(
                        model,
                        onAccount = { tabState.value = Tab.Account },
                        onBusinesses = { tabState.value = Tab.Businesses },
                        onCart = { tabState.value = Tab.Cart },
                        onOpen = { businessState.value = it },
                        onProduct = { productState.value = it },
                        filterBusinessId = catalogStoreIdState.value,
                        filterBusiness = catalogStoreState.value,
                        storeFilter = { filterCatalog(catalogStoreState, catalogStoreIdState, it) },
                    )
                }
                // Here the checkout check gets no review id, unlike the pending-review screen.
                Tab.Cart -> CartScreen(model, onBack = { tabState.value = Tab.Home }, onCheckout = { requireCheckoutLogin(checkoutReviewIdState, checkoutLoginState, pendingReviewState, tabState) })
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The Home and Cart cases draw nothing because the outer when already handled
                    // both tabs.
                    when (tabState.value) {
                        Tab.Home -> Unit
                        Tab.Businesses -> Businesses(model, onOpen = { businessState.value = it })
                        Tab.Cart -> Unit
                        // The Orders screen's onAccount callback switches to the Account tab.
                        Tab.Orders -> Orders(model, onAccount = { tabState.value = Tab.Account }, onOpen = { orderState.value = it }, onReview = { pendingReviewState.value = it })
                        // Clear the initial value and open the private orders view.
                        Tab.Account -> CustomerAccount(model, inviteCodeState.value, privateInviteState.value, dark, changeTheme, checkoutLoginState.value, onPrivateOrders = { privateInitialState.value = null; privateOpenState.value = true }, forgetInviteCode, forgetPrivateInvite)
                    }
                }
            }
        }
    }
}
}
