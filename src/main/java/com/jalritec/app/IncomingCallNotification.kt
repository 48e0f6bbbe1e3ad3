package com.jalritec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.jalritec.app.data.IncomingOrderCall
import java.util.UUID

private fun callUri(call: IncomingOrderCall, action: String): Uri = Uri.Builder().scheme("jalritec")
    .authority("llamada").appendPath(call.orderId).appendQueryParameter("id", call.id)
    .appendQueryParameter("accion", action).build()

/**
 * Returns null unless the scheme and host match and both the last path segment (the order id) and
 * the id parameter parse as UUIDs, and any accion other than contestar yields false.
 */
fun callNotificationLink(uri: Uri): CallNotificationLink? {
    if (uri.scheme != "jalritec" || uri.host != "llamada") return null
    val order = uri.lastPathSegment ?: return null
    val call = uri.getQueryParameter("id") ?: return null
    if (runCatching { UUID.fromString(order); UUID.fromString(call) }.isFailure) return null
    return CallNotificationLink(order, call, uri.getQueryParameter("accion") == "contestar")
}

fun cancelIncomingCall(context: Context, call: String) {
    // The tag and id 1 must match what notifyIncomingCall posted, and a missed-call notification
    // for the same call is left in place.
    context.getSystemService(NotificationManager::class.java)!!.cancel("voice-$call", 1)
}

/**
 * Does nothing when notifications are disabled, and ignores any failure while posting.
 */
fun notifyMissedOrderCall(context: Context, call: IncomingOrderCall) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    if (!manager.areNotificationsEnabled()) return
    val channel = "jalritec-missed-calls"
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel(
            channel, "Llamadas perdidas", NotificationManager.IMPORTANCE_DEFAULT)
        )
        Notification.Builder(context, channel)
    } else {
        @Suppress("DEPRECATION") Notification.Builder(context)
    }
    val open = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java).setData(callUri(call, "abrir"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    runCatching {
        manager.notify(
            "missed-${call.id}", 1,
            builder.setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("Llamada perdida de JalriTec")
                .setContentText(call.callerName ?: "Abre el chat del pedido.")
                .setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true).build()
        )
    }
}

/**
 * Returns true only when the ringing notification was posted, and false if notifications are off,
 * the user muted the channel, or posting throws.
 */
fun notifyIncomingCall(context: Context, call: IncomingOrderCall): Boolean {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    if (!manager.areNotificationsEnabled()) return false
    val channel = "jalritec-call-ringtone"
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel(
            channel, "Llamadas entrantes", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableVibration(true)
            setSound(sound, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
        })
        // Si el usuario desactivó el canal, la llamada no se puede mostrar.
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        // Dismisses itself after 50 seconds on API 26 and later, while older versions set sound,
        // vibration and priority on the builder instead.
        Notification.Builder(context, channel).setTimeoutAfter(50_000L)
    } else {
        @Suppress("DEPRECATION") Notification.Builder(context).setSound(sound)
            .setVibrate(longArrayOf(0, 550, 250, 550)).setPriority(Notification.PRIORITY_HIGH)
    }
    val answer = callPendingIntent(context, call, "contestar")
    // Rejecting runs in the service and does not open the app.
    val reject = PendingIntent.getService(
        context, 0, Intent(context, DeliveryAlertService::class.java)
            .setAction("com.jalritec.app.REJECT_ORDER_CALL").setData(callUri(call, "rechazar")),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // Because of setOnlyAlertOnce, posting the same call again replaces the notification without
    // ringing again.
    @Suppress("DEPRECATION")
    builder.setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle(call.callerName?.takeIf(String::isNotBlank) ?: "Contacto de JalriTec")
        .setContentText("Llamada entrante de JalriTec")
        .setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(callPendingIntent(context, call, "abrir"))
        .setOnlyAlertOnce(true)
        .setStyle(Notification.BigTextStyle().bigText("Llamada entrante de JalriTec"))
        .addAction(Notification.Action.Builder(null, "Rechazar", reject).build())
        .addAction(Notification.Action.Builder(null, "Contestar", answer).build())
    return try {
        manager.notify("voice-${call.id}", 1, builder.build().apply {
            // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or the
            // notification shade is opened.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) flags = flags or Notification.FLAG_INSISTENT
        })
        true
    } catch (_: SecurityException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }
}

/**
 * Builds the activity intent for tap or answer, and FLAG_UPDATE_CURRENT refreshes a matching
 * pending intent for the same call and action.
 */
private fun callPendingIntent(context: Context, call: IncomingOrderCall, action: String): PendingIntent =
    PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).setData(callUri(call, action)),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
