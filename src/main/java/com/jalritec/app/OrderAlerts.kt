/*
 * Polls order statuses while the screen is started and posts a system notification whenever an
 * order's status changes from one successful read to the next. WatchOrders keeps the last full
 * status map, diffs each new read against it and hands each change to the caller's alert
 * formatter. notifyOrder builds the channel and the notification and reports whether anything was
 * posted. EnableOrderAlerts asks for the runtime notification permission that posting depends on
 * from Android 13 onward.
 */
package com.jalritec.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonParseException
import java.io.IOException
import kotlinx.coroutines.delay
import retrofit2.HttpException

private const val ORDER_CHANNEL = "order-updates"
/**
 * This is the pause after each poll finishes, so a slow poll stretches the real interval beyond 3
 * s.
 */
const val ORDER_REFRESH_MS = 3_000L

// En Android 13+ las notificaciones arrancan denegadas: sin este aviso el
// cliente no se enteraría de que el pedido avanza con la app en segundo
// plano.
@Composable
fun EnableOrderAlerts() {
    // Below Android 13 there is no runtime notification permission to request, so no button is
    // shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // Seeded once from the current permission check and afterwards changed only by the launcher's
    // result.
    var granted by remember {
        mutableStateOf(
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted = it }
    // The button disappears as soon as the permission dialog returns a grant.
    if (!granted) {
        TextButton(onClick = {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }) { Text("Activar avisos de tus pedidos") }
    }
}

// Vigila los pedidos del titular: cada 3 s compara el estado con el
// anterior y avisa solo cuando cambió (y ya hubo una lectura previa, para
// no notificar nada al llegar).
@Composable
fun WatchOrders(
    account: Any?,
    title: String,
    // Un poll fallido devuelve null (timeout, red caída): saltar la
    // lectura no puede disparar un aviso falso ni borrar las comparaciones,
    // porque `previous` solo se reemplaza cuando hay mapa completo.
    alert: (prev: String?, status: String) -> String?,
    urgent: Boolean = false,
    poll: suspend () -> Map<String, String>?,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentPoll by rememberUpdatedState(poll)
    val currentAlert by rememberUpdatedState(alert)
    // A new account or lifecycle restarts the effect and resets previous to null, so the first
    // read after a restart is only a baseline again.
    LaunchedEffect(account, lifecycle) {
        if (account == null) return@LaunchedEffect
        var previous: Map<String, String>? = null
        // Polling stops below STARTED and resumes on return. Because previous lives outside this
        // block, a change that happened while in the background is still announced on the first
        // read back.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Los polls son secuenciales: nunca se solapan aunque un
                // refresco quede colgado esperando el timeout.
                val statuses = try {
                    // Only network, HTTP and JSON parsing failures become a skipped read. Any
                    // other exception escapes the loop.
                    currentPoll()
                } catch (_: IOException) {
                    null
                } catch (_: HttpException) {
                    null
                } catch (_: JsonParseException) {
                    null
                }
                if (statuses != null) {
                    // With no earlier map, nothing is compared. Example: before {A=preparing} and
                    // now {A=sent, B=new} gives alert(preparing, sent) and alert(null, new).
                    // Orders that vanish from the map raise nothing.
                    previous?.let { before ->
                        statuses.forEach { (orderId, status) ->
                            if (before[orderId] != status) {
                                // A null from alert means this change is not announced.
                                currentAlert(before[orderId], status)?.let {
                                    notifyOrder(context, orderId, title, it, urgent)
                                }
                            }
                        }
                    }
                    previous = statuses
                }
                delay(ORDER_REFRESH_MS)
            }
        }
    }
}

/**
 * Returns true only when the notification was actually handed to the system. The channel and the
 * tap target are chosen from urgent, contactOrder and ratingNotice.
 */
fun notifyOrder(
    context: Context,
    id: String,
    title: String,
    detail: String,
    urgent: Boolean = false,
    contactOrder: String? = null,
    ratingNotice: Long? = null,
): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    // If the user disabled all notifications for the app, nothing is built.
    if (!manager.areNotificationsEnabled()) return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // ratingNotice takes precedence over urgent when picking the channel.
        val channelId = when {
            ratingNotice != null -> "jalritec-driver-ratings"
            urgent -> "delivery-urgent"
            else -> ORDER_CHANNEL
        }
        // Recreating an existing channel on every call keeps the importance and sound the user
        // already set for it.
        val channel = NotificationChannel(
            channelId,
            if (ratingNotice != null) {
                "Calificaciones de Delivery"
            } else if (urgent) {
                "Pedidos disponibles · alerta urgente"
            } else {
                "Pedidos de JalriTec"
            },
            if (urgent) NotificationManager.IMPORTANCE_HIGH
            else NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            if (urgent) {
                // La alerta urgente vibra con un patrón propio y suena con el
                // tono de llamada.
                enableVibration(true)
                // Starts at once and gives three 430 ms pulses separated by 180 ms pauses.
                vibrationPattern = longArrayOf(0L, 430L, 180L, 430L, 180L, 430L)
                val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                setSound(
                    ringtone,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build(),
                )
            }
        }
        manager.createNotificationChannel(channel)
        // Rating notices are reported as not posted when the user silenced their channel.
        if (ratingNotice != null &&
            manager.getNotificationChannel(channelId)?.importance == NotificationManager.IMPORTANCE_NONE
        ) {
            return false
        }
    }
    val notification = (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must pick the same id as the channel created above.
            Notification.Builder(context, when {
                ratingNotice != null -> "jalritec-driver-ratings"
                urgent -> "delivery-urgent"
                else -> ORDER_CHANNEL
            })
        } else {
            // Before channels existed, sound and priority are set on the notification itself.
            @Suppress("DEPRECATION")
            Notification.Builder(context)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(
                    if (urgent) Notification.PRIORITY_HIGH else Notification.PRIORITY_DEFAULT,
                )
        }
        ).setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(detail)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // El tap abre Mis pedidos.
                    .putExtra("open_customer_orders", true)
                    .let {
                        if (contactOrder != null) {
                            it.setData(Uri.parse("jalritec://contacto/$contactOrder"))
                        }
                        // When both values are given, the rating URI replaces the contact URI
                        // because it is set last.
                        if (ratingNotice != null) {
                            it.setData(Uri.parse("jalritec://valoracion/$ratingNotice"))
                        }
                        it
                    },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .setAutoCancel(true)
        .setOnlyAlertOnce(ratingNotice != null)
        .build()
    return try {
        // The order id serves as the tag, so a newer status replaces that order's earlier
        // notification, while different orders stack.
        manager.notify(id, 1, notification)
        true
    } catch (_: SecurityException) {
        false
    }
}
