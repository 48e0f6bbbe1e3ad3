/*
 * Defines the delivery-driver colour palette and the driver entry screen, which switches between a
 * photo-backed hub and a login or registration form. A saveable three-state flag drives the
 * switch, and a separately remembered Google credential carries a Google sign-up into the form.
 * Hub buttons either set these two values or hand a Google sign-in straight to the view model. The
 * form branch passes the view model's login, register and Google callbacks to StaffLoginForm.
 * While vm.restoringDriver is true, the form branch is shown with a progress bar instead of the
 * hub.
 */
package com.jalritec.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalritec.app.data.GoogleCredential
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import com.jalritec.app.data.DriverActivityTotals
import com.jalritec.app.data.DriverProfile
import com.jalritec.app.domain.money
import kotlin.text.substringBefore
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.FilledTonalButton
import com.jalritec.app.data.DriverOffer
import java.util.Locale
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.FilterChip

/**
 * Shared palette for the driver screens, written as ARGB hex with full alpha.
 */
val DeliveryNight = Color(0xFF101B2A)
val DeliveryOrange = Color(0xFFFF6908)
val DeliveryPaper = Color(0xFFF6F8FC)
val DeliveryInk = Color(0xFF111D2B)

/** Entry hub for delivery drivers: login, register or Google. */
@Composable
fun DriverWelcome(vm: TlenViewModel, modifier: Modifier = Modifier) {
    /** null = hub, false = login, true = registration. */
    var registering by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // Uses remember rather than rememberSaveable, so this credential is lost on a configuration
    // change while registering survives it.
    var googleRegistration by remember { mutableStateOf<GoogleCredential?>(null) }
    // Clears the credential together with the mode, so returning to the hub never leaves a stale
    // Google credential for a later registration.
    val showHub = { googleRegistration = null; registering = null }

    // System back is intercepted only while a form is shown; on the hub the handler is disabled,
    // so back passes to whatever handles it above this screen.
    BackHandler(enabled = registering != null, onBack = showHub)
    // The hub appears only when no mode is chosen and no restore is running; during a restore the
    // else branch runs even when registering is null.
    if (registering == null && !vm.restoringDriver) {
        // BoxWithConstraints supplies maxHeight, which sizes the top gap below.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
        ) {
            Image(
                painter = painterResource(R.drawable.delivery_welcome),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
            // The gradient darkens the top and bottom of the photo and leaves the middle stops
            // transparent, so the white text and buttons sit on a darker band.
            Box(
                Modifier.matchParentSize().background(
                    Brush.verticalGradient(
                        listOf(DeliveryNight.copy(alpha = 0.36f), Color.Transparent, Color.Transparent, Color(0xEE101019))
                    )
                )
            )
            // The column scrolls so that the buttons stay reachable when the screen is short.
            val scrollState = rememberScrollState()
            val viewport = maxHeight
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                DriverWordmark()
                // The gap is 27% of the available height, clamped to 100–250 dp. A 640 dp viewport
                // gives 172.8 dp; 300 dp would give 81 dp and is raised to 100 dp; 1000 dp hits
                // the 250 dp cap.
                Spacer(Modifier.height((viewport * 0.27f).coerceIn(100.dp, 250.dp)))
                Text(
                    "Regístrate como\nPaquetero",
                    color = Color.White,
                    fontSize = 27.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 9.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each selling point is drawn as an orange check badge followed by its text.
                    listOf("Gana por cada entrega", "Elige tus horarios", "Recibe tus propinas").forEach {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Surface(shape = CircleShape, color = DeliveryOrange) { Icon(Icons.Default.Check, null, tint = Color.White, modifier = Modifier.padding(3.dp).size(15.dp)) }
                            Text(it, color = Color.White, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Column(
                    Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Google sign-up does not log in here; it stores the returned credential and
                    // opens the registration form with it.
                    GoogleAccessButton("Registrarme con Google", !vm.busy, vm::googleChallenge, true) { googleRegistration = it; registering = true }
                    // Google sign-in passes the credential straight to googleDriverLogin, and the
                    // screen stays on the hub.
                    GoogleAccessButton("Iniciar sesión con Google", !vm.busy, vm::googleChallenge, true, vm::googleDriverLogin)
                    // Every hub action is disabled while vm.busy is true.
                    DriverOrangeButton("Crear cuenta", enabled = !vm.busy) { registering = true }
                    OutlinedButton(
                        onClick = { registering = false }, Modifier.fillMaxWidth(), enabled = !vm.busy,
                        border = BorderStroke(1.dp, Color.White), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                    ) { Text("Iniciar sesión") }
                }
            }
        }
    } else {
        // This form screen is also what shows while a driver restore is in progress.
        Column(
            modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The arrow uses the same showHub as system back, so both paths reset the mode and the
            // credential alike.
            IconButton(onClick = showHub) { Icon(Icons.Default.ArrowBack, null) }
            DriverWordmark()
            // While restoring, only the progress bar shows; the title and form appear once the
            // restore finishes.
            if (vm.restoringDriver) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                Text(if (registering == true) "Crear cuenta" else "Iniciar sesión", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                // The check registering == true sends both null (the restore case) and false into
                // login mode. googleRegistration is non-null only when the form was reached
                // through Google sign-up.
                StaffLoginForm(
                    "driver",
                    vm.busy,
                    vm::driverLogin,
                    vm::driverRegister,
                    registering == true,
                    googleRegistration,
                    vm::googleChallenge,
                    vm::googleDriverLogin
                )
            }
        }
    }
}

/*
 * Draws a brand wordmark in Compose: an orange cart icon beside a text block whose first line
 * joins two italic, black-weight pieces and whose second line is smaller bold italic text.
 */
@Composable
fun DriverWordmark() {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription leaves the icon unlabeled for accessibility services, so the
        // text carries the meaning.
        Icon(
            imageVector = Icons.Outlined.ShoppingCart,
            contentDescription = null,
            tint = DeliveryOrange,
            modifier = Modifier.size(47.dp),
        )
        Column {
            // Splitting the name into two Text calls in a Row gives each half its own color while
            // both keep the same size and style.
            Row {
                Text("Tlen", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
                Text("Go", color = DeliveryOrange, fontSize = 40.sp, fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic)
            }
            Text("Delivery", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
        }
    }
}

/*
 * Draws a rounded, clickable button with a centred label on a horizontal colour gradient. The
 * outer Surface handles clicks, the enabled state and the corner clipping, while the inner Box
 * paints the gradient and pads the text.
 */
// DriverOrangeButton composable: a surface with a gradient box and a bold,
// centred label, whose gradient changes with the enabled state.
@Composable
fun DriverOrangeButton(label: String, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, onClick: () -> Unit) {
    // The Surface is transparent so the Box's gradient is the only fill. The 44 dp minimum height
    // is added to whatever modifier the caller passes, so a custom modifier replaces fillMaxWidth
    // but keeps the height floor.
    Surface(onClick = onClick, modifier = modifier.heightIn(min = 44.dp), enabled = enabled, shape = RoundedCornerShape(15.dp), color = Color.Transparent, contentColor = Color.White) {
        // When disabled, both gradient stops are the same colour, so the gradient becomes a flat
        // fill. The background is applied before the padding, so the padded area around the label
        // is painted too.
        Box(Modifier.background(Brush.horizontalGradient(if(enabled) listOf(Color(0xFFFF8B05),Color(0xFFFF4905))else listOf(Color(0xFF516071),Color(0xFF516071)))).padding(horizontal = 9.dp, vertical = 10.dp), contentAlignment = Alignment.Center) { Text(label, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
    }
}

/*
 * Builds the driver dashboard's top section in Compose from nullable profile and totals data, so
 * each part has a placeholder until its data arrives. The caller owns the working state: the
 * switch and the ratings button only report taps through the setWorking and openRatings callbacks.
 * The shared palette colours above style the summary cards.
 */
/**
 * The driver dashboard header: avatar, greeting and availability, the ratings
 * button, the working-status switch, and a row of cards with the day's
 * earnings, deliveries and the profile's rating.
 */
@Composable
internal fun DriverDashboardHeader(
    profile: DriverProfile?,
    totals: DriverActivityTotals?,
    working: Boolean?, busy: Boolean, unread: Int,
    setWorking: (Boolean) -> Unit,
    openRatings: () -> Unit,
) {
    // Greeting + status switch
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        // A null profile still gives the avatar a name, so it can draw before the profile loads.
        DriverAvatar(profile?.name ?: "Delivery", profile?.imageUrl, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            // Only the text before the first space is used, so "Ana María" greets as "¡Hola,
            // Ana!". A name with no space is used whole, and a null profile shows the brand line
            // instead.
            Text(
                profile?.name?.substringBefore(' ')?.let { "¡Hola, $it!" } ?: "JalriTec Delivery",
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )
            // A null working value means the status is still unknown. Only a confirmed true gets
            // the green color.
            Text(
                when (working) {
                    true -> "●  En línea"
                    false -> "●  Fuera de línea"
                    null -> "Consultando disponibilidad…"
                },
                color = if (working == true) Color(0xFF68E281) else Color(0xFFCCD6E4),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // The badge appears only when unread is above zero, and its label is capped at two
        // characters: 3 shows "3", and 12 shows "9+".
        IconButton(onClick = openRatings) { BadgedBox(badge = { if (unread > 0) Badge { Text(if (unread > 9) "9+" else "$unread") } }) { Icon(Icons.Filled.StarBorder, "Mis calificaciones") } }
        // The switch follows `working` and never holds its own state, so a tap only sends the
        // requested value to setWorking. It stays disabled while busy is true or while the status
        // is still null, so no toggle can be sent before the current state is known.
        Switch(
            checked = working == true,
            onCheckedChange = setWorking,
            enabled = !busy && working != null,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF139D39)),
        )
    }
    // Totals cards
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
        // Each Triple is a label, a nullable value and a mark. A null profile, totals or rating
        // leaves its value null.
        listOf(
            Triple("Ganancias hoy", totals?.let { money(it.earnings) }, "RD$"),
            Triple("Entregas hoy", totals?.trips?.toString(), "✓"),
            Triple("Calificación", profile?.rating?.average?.toString(), "★"),
        ).forEach { (label, value, mark) ->
            Surface(Modifier.weight(1f), shape = RoundedCornerShape(16.dp), color = DeliveryPaper, contentColor = DeliveryInk) {
                Column(
                    Modifier.padding(horizontal = 4.dp, vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(mark, color = DeliveryOrange, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                    // A missing value shows a dash, so the three cards keep the same layout while
                    // data loads.
                    Text(value ?: "—", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                }
            }
        }
    }
}

// Bottom navigation of the driver screens; the item index is passed to navigate.
@Composable
fun DriverNavigation(selected: Int, navigate: (Int) -> Unit) {
    // Icons pair with labels by position, so both lists must keep the same order and length; a
    // label without a matching icon makes icons[index] throw.
    val icons = listOf(Icons.Outlined.Home, Icons.Outlined.Place, Icons.Outlined.Star, Icons.Outlined.Person)
    NavigationBar(containerColor = DeliveryPaper, contentColor = DeliveryInk) {
        // The label's position is the item's index, so a selected value outside 0..3 highlights no
        // item, and each click reports that position to navigate.
        listOf("Inicio", "Mapa", "Ganancias", "Perfil").forEachIndexed { index, label ->
            NavigationBarItem(
                selected = selected == index,
                onClick = { navigate(index) },
                icon = { Icon(icons[index], contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFFBD4200),
                    selectedTextColor = Color(0xFF9C3700),
                    indicatorColor = Color(0xFFFFE6D3),
                    unselectedIconColor = DeliveryInk,
                    unselectedTextColor = DeliveryInk
                )
            )
        }
    }
}

/*
 * Renders one delivery offer as a tappable card for a driver, built only from the fields of the
 * given DriverOffer. Each optional field (units, distance, purchase, earnings, driver fee) adds
 * its line or badge only when it is non-null, so a sparse offer yields a shorter card. The two
 * callbacks go straight to the buttons. The card never changes state itself, so the caller must
 * flip busy and canAccept to lock or unlock the actions.
 */
/**
 * Stateless card; busy disables both buttons, while canAccept blocks only acceptance.
 */
@Composable
fun DriverOfferCard(
    order: DriverOffer,
    busy: Boolean,
    canAccept: Boolean,
    accept: () -> Unit,
    dismiss: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(19.dp),
        color = DeliveryPaper,
        contentColor = DeliveryInk
    ) {
        Column(
            modifier = Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Shows at most the first 8 characters of the id, upper-cased; a shorter id is
                // shown whole.
                Text("#${order.id.take(8).uppercase()}", fontWeight = FontWeight.Black)
                Surface(shape = CircleShape, color = Color(0xFFEDE4FF), contentColor = Color(0xFF512B98)) {
                    OfferBadge(order)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(shape = CircleShape, color = Color(0xFFFFE5C8), contentColor = Color(0xFFC04800)) {
                    Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.padding(10.dp).size(20.dp))
                }
                // The weight makes this column take the free width, which pushes the distance text
                // to the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Pedido disponible", fontWeight = FontWeight.Black)
                    // Singular only for exactly 1; zero or any other count uses the plural form.
                    order.units?.let { Text(if (it == 1) "1 artículo" else "$it artículos", style = MaterialTheme.typography.bodySmall) }
                }
                // Meters become kilometres with one decimal in the es-DO locale; for example 2340
                // gives 2.34, printed as 2.3 km.
                order.nearbyMeters?.let { nearby ->
                    Text(String.format(Locale.forLanguageTag("es-DO"), "%.1f km", nearby / 1000.0), style = MaterialTheme.typography.labelLarge)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ganancia estimada", style = MaterialTheme.typography.labelMedium)
                    // The purchase amount appears only when present and is formatted by money.
                    order.purchase?.let { Text("Compra: ${money(it)}", style = MaterialTheme.typography.bodySmall) }
                }
                Column(horizontalAlignment = Alignment.End) {
                    order.earnings?.let {
                        Surface(shape = CircleShape, color = Color(0xFFCEF2C8), contentColor = Color(0xFF154A20)) {
                            // A positive amount shows what the driver receives; zero or a negative
                            // value shows the no-surcharge text instead.
                            Text(if (it > 0L) "Recibes ${money(it)}" else "Sin recargo", modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp), fontWeight = FontWeight.Black)
                        }
                    }
                    // The no-fee note appears only when driverFee is exactly 0; null or any other
                    // value hides it.
                    order.driverFee?.takeIf { it == 0L }?.let { Text("Sin comisión de envío", color = Color(0xFF1F632D), style = MaterialTheme.typography.labelSmall) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Dismiss stays available whenever no action is running, regardless of canAccept.
                FilledTonalButton(
                    onClick = dismiss,
                    enabled = !busy,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = Color(0xFFE5EAF1), contentColor = DeliveryInk)
                ) { Text("Ignorar") }
                // Accept needs both conditions: not busy and canAccept true.
                DriverOrangeButton(label = "Aceptar", onClick = accept, enabled = !busy && canAccept, modifier = Modifier.weight(1f))
            }
        }
    }
}

/*
 * Shows the driver's current delivery: the order matching selected is chosen, else the first one,
 * and an empty list yields only a placeholder text. With two or more orders, a scrolling chip row
 * labelled by the first five uppercased id characters lets the driver switch through select.
 * Total, purchase cost, earnings, customer name and reference appear only when present, and the
 * map and GPS link only with a dropoff point. Status "driver_arrived" switches the final button
 * from reporting arrival to delivery, worded differently for cash on delivery; that button and the
 * shopping button are disabled while busy, and every action is passed back through callbacks.
 */
// Step indicator: "Aceptado" is always reached, "En el destino" once the driver has arrived.
@Composable fun DriverRoutePage(orders: List<DriverOffer>, selected: String?, select: (String) -> Unit, contact: (String) -> Unit, finish: (DriverOffer) -> Unit, busy: Boolean, openShopping: (String) -> Unit) { val order = orders.firstOrNull { it.id == selected } ?: orders.firstOrNull() ?: return Text("Las entregas que aceptes aparecerán en el mapa."); if (orders.size > 1) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { orders.forEach { FilterChip(selected = it.id == order.id, onClick = { select(it.id) }, label = { Text("#${it.id.take(5).uppercase()}")}) } }; val arrived = order.status == "driver_arrived"; Surface(shape = RoundedCornerShape(19.dp), color = DeliveryPaper, contentColor = DeliveryInk) { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("#${order.id.take(8).uppercase()} · ${order.pickup ?: "Compra global"}", fontWeight = FontWeight.Black); val totalLabel = if (order.paymentMethod == "cash_on_delivery") "Cobrar al cliente" else "Total del pedido"; order.total?.let { Text("$totalLabel · ${money(it)}", fontWeight = FontWeight.Bold) }; order.purchase?.let { Text("Costo estimado de la compra · ${money(it)}") }; order.earnings?.let { Text("Tu ganancia · ${money(it)}") }; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { listOf("Aceptado", "En el destino", "Entregado").forEachIndexed { index, label -> val active = index == 0 || (index == 1 && arrived); Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) { Text(if (active) "●" else "○", color = Color(if (active) 0xFFC74800 else 0xFF5E6F85), fontSize = 21.sp); Text(label, style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center) } } } }; Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("Entregar a", style = MaterialTheme.typography.labelMedium); order.customerProfile?.let { Text(it.name, fontWeight = FontWeight.Black) }; order.dropoff?.let { Text(it) }; order.dropoffPoint?.reference?.takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }; OrderContactButton { contact(order.id) }; OutlinedButton(onClick = { openShopping(order.id) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Está comprando") } }; order.dropoffPoint?.let { DriverRouteMap(order.pickupPoint, it, Modifier.fillMaxWidth().height(295.dp)) }; Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { order.dropoffPoint?.let { MapDirections(it, "Abrir navegación GPS") }; DriverOrangeButton(if (!arrived) "Llegué al punto de entrega" else if (order.paymentMethod == "cash_on_delivery") "Confirmar cobro y entrega" else "Marcar como entregado", enabled = !busy) { finish(order) } } } } }

// Passes the selected offer's id on to the route page's selection callback.
private fun routePageSelect(select: (String) -> Unit, offer: DriverOffer) { select(offer.id) }
