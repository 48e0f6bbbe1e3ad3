/*
 * The root composable MainActivity shows. It holds the customer shell (a Scaffold with a snackbar
 * host, the bottom tabs, the basket bar and the inset content), the map picker that screens open
 * through LocalDeliveryMap, and the full-screen areas of the other roles (driver, business desk,
 * admin) that the Account tab leads to. The links MainActivity hands in are applied here and
 * cleared through their lambdas.
 */
package com.jalritec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.jalritec.app.data.Business
import com.jalritec.app.data.Order
import com.jalritec.app.data.Product
import com.jalritec.app.data.QueuedOrder

enum class Tab { Home, Businesses, Cart, Orders, Account }

/** The role areas shown full-screen instead of the customer shell. */
private enum class Area { Driver, Merchant, Admin }

@Composable
fun JalriTec(
    dark: Boolean,
    storeLink: Long?,
    referralLink: String?,
    openOrders: Int,
    openCatalog: Int,
    clearStoreLink: () -> Unit,
    clearReferralLink: () -> Unit,
    forgetPendingReferral: () -> Unit,
    privateInviteLink: String?,
    clearPrivateInviteLink: () -> Unit,
    contactLink: String?,
    clearContactLink: () -> Unit,
    forgetPendingPrivateInvite: () -> Unit,
    callAnswerLink: String?,
    clearCallAnswerLink: () -> Unit,
    setDark: (Boolean) -> Unit,
    vm: TlenViewModel,
    ratingLink: Long? = null,
    clearRatingLink: () -> Unit = {},
) {
    val tab = remember { mutableStateOf(Tab.Home) }
    val catalogStoreId = remember { mutableStateOf<Long?>(null) }
    val contactOrder = remember { mutableStateOf<String?>(null) }
    val checkoutReviewId = remember { mutableStateOf<String?>(null) }
    val checkoutLogin = remember { mutableStateOf(false) }
    val product = remember { mutableStateOf<Product?>(null) }
    val business = remember { mutableStateOf<Business?>(null) }
    val order = remember { mutableStateOf<Order?>(null) }
    val pendingReview = remember { mutableStateOf<QueuedOrder?>(null) }
    val catalogStore = remember { mutableStateOf<Business?>(null) }
    val privateInitial = remember { mutableStateOf<Long?>(null) }
    val privateOpen = remember { mutableStateOf(false) }
    val inviteCode = remember { mutableStateOf("") }
    val privateInvite = remember { mutableStateOf("") }
    var area by rememberSaveable { mutableStateOf<Area?>(null) }
    var mapRequest by remember { mutableStateOf<DeliveryMapRequest?>(null) }
    val snackbar = remember { SnackbarHostState() }

    // On start: a stored driver session, businesses, the queued orders, categories, the service
    // mode, and favourites. The driver session is read only when no customer session is active, and
    // an approved driver session opens the driver area.
    LaunchedEffect(Unit) {
        // The stored driver session is read first, before any network work, so a customer who
        // signs in meanwhile is not replaced by it.
        if (vm.session == null) {
            vm.restoreDriverSession()
            if (vm.session?.roles?.contains("driver_approved") == true) area = Area.Driver
        }
        vm.loadBusinesses()
        vm.syncPending()
        vm.loadCatalogCategories()
        vm.refreshServiceMode()
    }
    // Back in the app, queued orders not flagged with an issue are sent again; the first resume is
    // the start's, whose sync runs above.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { if (resumes++ > 0 && vm.offline.queue.any { it.issue == null }) vm.syncPending() }
    val token = vm.session?.token
    LaunchedEffect(token) { if (token != null && vm.hasCustomerSession()) vm.loadFavorites(token) }
    // A rating notice link opens the driver area, which shows the notice and then clears the link.
    LaunchedEffect(ratingLink) { if (ratingLink != null) area = Area.Driver }
    // A contact link opens the order's conversation.
    LaunchedEffect(contactLink) {
        if (contactLink != null) {
            contactOrder.value = contactLink
            clearContactLink()
        }
    }

    // Links from MainActivity.
    LaunchedEffect(storeLink) {
        val id = storeLink ?: return@LaunchedEffect
        area = null
        vm.openBusiness(id)?.let {
            product.value = null
            business.value = it
        }
        clearStoreLink()
    }
    // A tapped notification opens Mis pedidos, except in the driver area, whose notifications they are.
    LaunchedEffect(openOrders) {
        if (openOrders > 0 && area != Area.Driver) {
            area = null
            product.value = null; business.value = null; order.value = null; pendingReview.value = null
            tab.value = Tab.Orders
        }
    }
    LaunchedEffect(openCatalog) {
        if (openCatalog > 0) {
            area = null
            product.value = null; business.value = null; order.value = null; pendingReview.value = null
            tab.value = Tab.Home
        }
    }
    // The referral and private invitation codes go to the account screen, which uses them and
    // then clears and forgets them. The contact and call answer links stay held for the order
    // contact host.
    LaunchedEffect(referralLink) { referralLink?.let { inviteCode.value = it } }
    LaunchedEffect(privateInviteLink) { privateInviteLink?.let { privateInvite.value = it } }

    // Messages of the view model appear as snackbars.
    val message = vm.message
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            if (vm.message == message) vm.message = null
        }
    }

    CompositionLocalProvider(LocalDeliveryMap provides { mapRequest = it }) {
        Box(Modifier.fillMaxSize()) {
            when (area) {
                Area.Driver -> DriverArea(vm, onExit = { area = null }, ratingLink, clearRatingLink, contactOrder)
                Area.Merchant -> MerchantArea { area = null }
                Area.Admin -> AdminArea { area = null }
                null -> {
                    // Back leaves an open product, business, order or review before anything else.
                    BackHandler(product.value != null || business.value != null || order.value != null || pendingReview.value != null) {
                        when {
                            product.value != null -> product.value = null
                            business.value != null -> business.value = null
                            order.value != null -> order.value = null
                            else -> pendingReview.value = null
                        }
                    }
                    val content = remember(vm, dark, setDark) {
                        JalriTecInsetContent(
                            vm, tab, catalogStoreId, contactOrder, checkoutReviewId, checkoutLogin, product,
                            business, order, pendingReview, catalogStore, dark, setDark, privateInitial,
                            privateOpen, inviteCode, privateInvite,
                            forgetInviteCode = { inviteCode.value = ""; clearReferralLink(); forgetPendingReferral() },
                            forgetPrivateInvite = { privateInvite.value = ""; clearPrivateInviteLink(); forgetPendingPrivateInvite() },
                        )
                    }
                    if (vm.hasCustomerSession()) {
                        CustomerOrderAlerts(vm)
                        AutomaticDeliveryAlerts(vm.session!!.token, driver = false, eligible = true)
                    }
                    // Checkout shows once it is requested and a customer session exists; until
                    // then the Account tab asks for sign-in.
                    val checkingOut = checkoutLogin.value && vm.hasCustomerSession()
                    Scaffold(
                        snackbarHost = { SnackbarHost(snackbar) },
                        topBar = {
                            // The Account tab also leads to the other roles' areas.
                            if (!checkingOut && !privateOpen.value && tab.value == Tab.Account && product.value == null && business.value == null && order.value == null && pendingReview.value == null) {
                                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp)) {
                                    TextButton({ area = Area.Driver }) { Text("Repartidor") }
                                    TextButton({ area = Area.Merchant }) { Text("Mi negocio") }
                                    TextButton({ area = Area.Admin }) { Text("Administración") }
                                }
                            }
                        },
                        bottomBar = {
                            Column {
                                if (!checkingOut && !privateOpen.value && tab.value != Tab.Cart) CatalogTotals(vm) { tab.value = Tab.Cart }
                                NavigationBar {
                                    Tab.entries.forEach { entry ->
                                        NavigationBarItem(
                                            selected = tab.value == entry,
                                            onClick = {
                                                product.value = null
                                                business.value = null
                                                order.value = null
                                                pendingReview.value = null
                                                checkoutLogin.value = false
                                                tab.value = entry
                                            },
                                            icon = { Icon(entry.icon(), null) },
                                            label = { Text(entry.label()) },
                                        )
                                    }
                                }
                            }
                        },
                    ) { insets ->
                        if (checkingOut) {
                            Box(Modifier.fillMaxSize().padding(insets)) {
                                Checkout(
                                    vm,
                                    checkoutReviewId.value,
                                    onDone = {
                                        checkoutLogin.value = false
                                        checkoutReviewId.value = null
                                        tab.value = Tab.Orders
                                    },
                                    onBack = {
                                        checkoutLogin.value = false
                                        checkoutReviewId.value = null
                                        tab.value = Tab.Cart
                                    },
                                )
                            }
                        } else if (privateOpen.value) {
                            Box(Modifier.fillMaxSize().padding(insets)) {
                                PrivateBusinesses(vm, privateInitial.value) { privateOpen.value = false }
                            }
                        } else content(insets)
                    }
                }
            }
            // The order conversation, for a signed-in customer or driver, over whichever area shows.
            val session = vm.session
            if (session != null) {
                OrderContactHost(
                    vm.getOrderContactApi(), session.token, contactOrder.value, callAnswerLink, clearCallAnswerLink,
                    snackbar, vm.orders.filter { it.status == "delivered" }.map { it.id }.toSet(),
                ) { contactOrder.value = it }
            }
            mapRequest?.let { request ->
                DeliveryMap(request.initial, { mapRequest = null }) { lat, lon ->
                    request.select(lat, lon)
                    mapRequest = null
                }
            }
        }
    }
}

private fun Tab.label() = when (this) {
    Tab.Home -> "Inicio"
    Tab.Businesses -> "Negocios"
    Tab.Cart -> "Carrito"
    Tab.Orders -> "Pedidos"
    Tab.Account -> "Cuenta"
}

private fun Tab.icon() = when (this) {
    Tab.Home -> Icons.Outlined.Home
    Tab.Businesses -> Icons.Outlined.Storefront
    Tab.Cart -> Icons.Outlined.ShoppingCart
    Tab.Orders -> Icons.Outlined.ReceiptLong
    Tab.Account -> Icons.Outlined.AccountCircle
}

/** Sets the catalog's store filter: the business and its id together. */
fun filterCatalog(store: MutableState<Business?>, storeId: MutableState<Long?>, value: Business?) {
    store.value = value
    storeId.value = value?.id
}

/**
 * Leads to checkout, for the cart or for the queued order being revised (queuedId). JalriTec shows
 * the checkout while checkoutLogin is set and a customer session exists; without a session the
 * Account tab asks for sign-in first, and the checkout follows once signed in.
 */
fun requireCheckoutLogin(
    reviewId: MutableState<String?>,
    checkoutLogin: MutableState<Boolean>,
    pendingReview: MutableState<QueuedOrder?>,
    tab: MutableState<Tab>,
    queuedId: String? = null,
) {
    reviewId.value = queuedId
    pendingReview.value = null
    checkoutLogin.value = true
    tab.value = Tab.Account
}
