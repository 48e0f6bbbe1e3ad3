/*
 * Two composables decide when DeliveryAlertService runs, sharing one private preferences file that
 * holds a per-role opt-in flag and a one-time permission-request marker. AutomaticDeliveryAlerts
 * starts the service by itself whenever the screen resumes, if the role's opt-in (default true)
 * holds, the service is not already running and notifications may be posted. DeliveryAlertControl
 * is the manual toggle: it writes the opt-in first, then stops or starts the service and shows
 * Spanish feedback text. Both read DeliveryAlertService.running, so neither starts a second
 * instance.
 */
package com.jalritec.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

private fun alertPreferences(context: Context) = context.getSharedPreferences("delivery_alerts_vps", Context.MODE_PRIVATE)

/**
 * Drivers and customers keep separate opt-in flags, so turning off one role's alerts leaves the
 * other role's setting untouched.
 */
private fun alertOptInKey(driver: Boolean) = if (driver) "driver_alerts_enabled" else "customer_order_alerts_enabled"

@Composable
fun AutomaticDeliveryAlerts(token: String, driver: Boolean, eligible: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val prefs = remember(context) { alertPreferences(context) }
    val manager = context.getSystemService(NotificationManager::class.java)
    // rememberUpdatedState lets the permission callback and the long-lived effect always call the
    // latest lambda, with the current token and driver rather than those of the first composition;
    // start failures are swallowed because this composable shows no message.
    val startService = rememberUpdatedState {
        if (manager.areNotificationsEnabled() && prefs.getBoolean(alertOptInKey(driver), true)) {
            runCatching { DeliveryAlertService.start(context, token) }
        }
    }
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startService.value()
    }
    // Restarted when token, role, eligibility or lifecycle change; repeatOnLifecycle reruns the
    // block on every resume, for example after returning from system settings, and cancels it on
    // pause.
    LaunchedEffect(token, driver, eligible, lifecycle) {
        if (!eligible) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A user who never pressed the toggle reads the default true and gets automatic
            // alerts; only an explicit false written by DeliveryAlertControl stops them.
            if (!prefs.getBoolean(alertOptInKey(driver), true) || DeliveryAlertService.running.value) return@repeatOnLifecycle
            val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            // Below Android 13 no runtime permission exists, so the service starts directly,
            // though startService still requires areNotificationsEnabled.
            if (!needsPermission) return@repeatOnLifecycle startService.value()
            // The permission is requested automatically only once
            if (!prefs.getBoolean(ASKED_PERMISSION, false)) {
                // The marker is saved before launching, so a denied or dismissed dialog never
                // prompts automatically again; the manual control can still ask.
                prefs.edit { putBoolean(ASKED_PERMISSION, true) }
                requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }
}

@Composable
fun DeliveryAlertControl(token: String, driver: Boolean) {
    val context = LocalContext.current
    val prefs = remember(context) { alertPreferences(context) }
    val manager = context.getSystemService(NotificationManager::class.java)
    val needsPermission = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED }
    val running by DeliveryAlertService.running.collectAsState()
    var message by remember { mutableStateOf<String?>(null) }
    // Each start failure type becomes its own message, and a successful start clears the message
    // to null.
    val startService = remember(context, token) {
        { message = try { DeliveryAlertService.start(context, token); null } catch (e: IllegalStateException) { "Vuelve a abrir JalriTec para activar los avisos." } catch (e: SecurityException) { "Habilita las notificaciones para recibir los avisos." } }
    }
    val requestPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startService() else message = "Habilita las notificaciones en los ajustes de Android."
    }
    // The opt-in is set to the inverse of running before acting: stopping writes false so
    // automatic starts cease, while starting writes true even if permission is then refused.
    OutlinedButton(onClick = {
        message = null
        prefs.edit { putBoolean(alertOptInKey(driver), !running) }
        if (running) DeliveryAlertService.stop(context) else if (needsPermission()) requestPermission.launch(Manifest.permission.POST_NOTIFICATIONS) else if (!manager.areNotificationsEnabled()) message = "Habilita las notificaciones en los ajustes de Android." else startService()
    }) { Text(if (running) "Desactivar avisos" else if (driver) "Conectarme y recibir pedidos" else "Activar avisos de entrega y llamadas") }
    if (running) Text(if (driver) "Disponible para recibir pedidos." else "Avisos de entrega y llamadas activos.")
    message?.let { Text(it) }
}

/**
 * One marker serves both roles, so a prompt shown as customer also counts for the driver role.
 */
private const val ASKED_PERMISSION = "driver_notification_permission_requested"
private const val DRIVER_ALERTS = "driver_alerts_enabled"
