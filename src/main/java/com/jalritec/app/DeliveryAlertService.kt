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
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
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
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.Api
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall
import com.jalritec.app.data.RatingNoticeIds
import com.jalritec.app.data.apiBaseUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private fun alertPreferences(context: Context) = context.getSharedPreferences("delivery_alerts_vps", Context.MODE_PRIVATE)

/**
 * Drivers and customers keep separate opt-in flags, so turning off one role's alerts leaves the
 * other role's setting untouched.
 */
private fun alertOptInKey(driver: Boolean) = if (driver) DRIVER_ALERTS else "customer_order_alerts_enabled"

@Composable
fun AutomaticDeliveryAlerts(token: String, driver: Boolean, eligible: Boolean) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val prefs = remember(context) { alertPreferences(context) }
    val manager = context.getSystemService(NotificationManager::class.java)!!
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
    val manager = context.getSystemService(NotificationManager::class.java)!!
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

/**
 * Runs in the foreground while a customer or driver is signed in and polls the alert endpoints
 * every few seconds: order alerts (customer and driver), incoming calls and unread messages, and
 * the driver's new ratings. Each is shown through notifyOrder or notifyIncomingCall. It also ends
 * a call rejected from the incoming-call notification.
 */
class DeliveryAlertService : Service() {
    private val channel = "delivery-alerts"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val retrofit by lazy {
        Retrofit.Builder().baseUrl(apiBaseUrl).addConverterFactory(GsonConverterFactory.create()).build()
    }
    private val api by lazy { retrofit.create(Api::class.java) }
    private val contactApi by lazy { retrofit.create(OrderContactApi::class.java) }
    private var token: String? = null
    private var polling: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == REJECT_ORDER_CALL) {
            reject(intent.data)
            return START_NOT_STICKY
        }
        val session = intent?.getStringExtra("token")
        if (session.isNullOrBlank()) {
            if (polling == null) stopSelf()
            return START_NOT_STICKY
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                    NotificationChannel(channel, "Avisos de JalriTec", NotificationManager.IMPORTANCE_LOW)
                )
            }
            val open = PendingIntent.getActivity(
                this, 783, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Avisos de JalriTec activos")
                .setContentText("Te avisamos de pedidos, llamadas y mensajes.")
                .setContentIntent(open).setOngoing(true).build()
            ServiceCompat.startForeground(this, 783, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            // A new token (another account) restarts the loop with fresh memory of what was shown.
            if (token != session) {
                polling?.cancel()
                token = session
                alertPreferences(this).edit { putString(TOKEN, session) }
                polling = scope.launch { poll("Bearer $session") }
            }
            _running.value = true
        } catch (e: SecurityException) {
            stopSelf()
        } catch (e: IllegalStateException) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun poll(auth: String) {
        var alerts = emptySet<String>()
        var ringing = emptySet<String>()
        val messages = mutableSetOf<Long>()
        val ratings = mutableSetOf<Long>()
        while (true) {
            // Each source fails on its own: a customer gets 403 from the driver routes, for example.
            // Rejected credentials end the service.
            val current = mutableSetOf<String>()
            contactResult { api.customerAlerts(auth) }.onFailure(::endOnUnauthorized).getOrNull()?.forEach { text ->
                current += text
                if (text !in alerts) notifyOrder(this, "alert-$text", "Pedidos de JalriTec", text)
            }
            if (!alertPreferences(this).getBoolean(OFFERS_PAUSED, false)) {
                contactResult { api.driverAlerts(auth) }.getOrNull()?.forEach { text ->
                    current += text
                    if (text !in alerts) notifyOrder(this, "alert-$text", "Pedido disponible", text, urgent = true)
                }
            }
            alerts = current
            contactResult { api.ratingNotices(auth, pending = 1) }.getOrNull()
                ?.filter { it.id !in ratings }
                ?.filter { notice ->
                    notifyOrder(
                        this, "rating-${notice.id}", "Nueva calificación",
                        "Un cliente te calificó con ${notice.stars} estrellas.", ratingNotice = notice.id,
                    )
                }
                ?.map { it.id }?.takeIf { it.isNotEmpty() }
                ?.let { ids ->
                    ratings += ids
                    contactResult { api.markRatingNotified(auth, RatingNoticeIds(ids)) }
                }
            contactResult { contactApi.contactInbox(auth) }.getOrNull()?.let { inbox ->
                TlenCallHistory.reconcile(this, inbox.callOutcomes.orEmpty())
                inbox.calls.filter { it.id !in ringing }.forEach { call ->
                    val latest = contactResult { contactApi.contact(auth, call.orderId) }.getOrNull()
                    val voice = latest?.call?.takeIf { it.id == call.id } ?: OrderVoiceCall(call.id, false, "ringing")
                    presentIncomingOrderCall(this, voice, call.orderId, latest, contactApi, auth)
                    notifyIncomingCall(this, call)
                }
                // A call that stopped ringing (answered elsewhere or hung up) loses its notification.
                (ringing - inbox.calls.map { it.id }.toSet()).forEach { cancelIncomingCall(this, it) }
                ringing = inbox.calls.map { it.id }.toSet()
                inbox.messages.filter { messages.add(it.id) }.distinctBy { it.orderId }.forEach { message ->
                    notifyOrder(
                        this, "chat-${message.orderId}", "Mensaje nuevo",
                        "Tienes un mensaje sin leer de tu pedido.", contactOrder = message.orderId,
                    )
                }
            }
            delay(POLL_MS)
        }
    }

    private fun endOnUnauthorized(error: Throwable) {
        if ((error as? HttpException)?.code() == 401) stop(this)
    }

    /**
     * Clears the ringing notification and the call-history entry at once, then tells the backend
     * the call ended, using the token of the running (or last) alert session.
     */
    private fun reject(data: Uri?) {
        val link = data?.let(::callNotificationLink)
        val auth = (token ?: alertPreferences(this).getString(TOKEN, null))?.let { "Bearer $it" }
        if (link == null || auth == null) {
            link?.let { cancelIncomingCall(this, it.call) }
            if (polling == null) stopSelf()
            return
        }
        cancelIncomingCall(this, link.call)
        TlenCallHistory.finish(this, link.call, "rejected")
        scope.launch {
            contactResult { endOrderCallRequest(contactApi, auth, link.order, link.call) }
            if (polling == null) stopSelf()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        _running.value = false
        super.onDestroy()
    }

    companion object {
        private const val REJECT_ORDER_CALL = "com.jalritec.app.REJECT_ORDER_CALL"
        private const val TOKEN = "alert_token"
        private const val OFFERS_PAUSED = "driver_offers_paused"
        private const val POLL_MS = 5_000L
        private val _running = MutableStateFlow(false)
        val running: StateFlow<Boolean> = _running

        /** Throws IllegalStateException or SecurityException when Android refuses the start. */
        fun start(context: Context, token: String) {
            ContextCompat.startForegroundService(
                context, Intent(context, DeliveryAlertService::class.java).putExtra("token", token)
            )
        }

        fun stop(context: Context) {
            alertPreferences(context).edit { remove(TOKEN) }
            context.stopService(Intent(context, DeliveryAlertService::class.java))
            _running.value = false
        }

        /** While paused (driver off duty), new-offer alerts are not shown. */
        fun setOffersPaused(context: Context, paused: Boolean) {
            alertPreferences(context).edit { putBoolean(OFFERS_PAUSED, paused) }
        }
    }
}
