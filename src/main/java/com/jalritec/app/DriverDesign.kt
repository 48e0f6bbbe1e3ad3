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
