/*
 * Runs a foreground location service for a driver session and repeatedly posts the driver's newest
 * location fix to the backend. onStartCommand checks the token and permission, shows the ongoing
 * notification, and for a new token resets the listeners and launches share. Location callbacks
 * arrive on the main looper and update latest, and share reads it on the main dispatcher. share
 * stops the service on a 401 or 403 response, and onDestroy removes updates and cancels the scope.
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
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.Api
import com.jalritec.app.data.DriverSearchPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DriverLocationService : Service(), LocationListener {
    private val channel = "driver-search-location"
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate runs share on
     * the main thread, the same looper that delivers location callbacks, so latest is read and
     * written on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val locationManager by lazy { getSystemService(LocationManager::class.java)!! }
    private val api by lazy {
        Retrofit.Builder().baseUrl(com.jalritec.app.data.apiBaseUrl)
            .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }
    /**
     * Token of the session being shared. A repeat start with the same token leaves the running
     * listeners and loop untouched.
     */
    private var token: String? = null
    private var latest: Location? = null
    private var sharing: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = intent?.getStringExtra("token")
        // Without a non-blank token, or without either location permission, the service stops
        // before it reaches startForeground.
        if (session.isNullOrBlank() || !hasPermission(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A SecurityException or IllegalStateException from startForeground or from the location
        // requests ends the service instead of crashing the app.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                    NotificationChannel(channel, "Radio de pedidos", NotificationManager.IMPORTANCE_LOW)
                )
            }
            val open = PendingIntent.getActivity(
                this, 782, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Ubicación de trabajo activa")
                .setContentText("JalriTec usa tu ubicación mientras estás trabajando.")
                .setContentIntent(open).setOngoing(true).build()
            // Runs before the token check, so every start call is answered with startForeground,
            // including a repeat with the same token.
            ServiceCompat.startForeground(this, 782, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            // A new token tears down the old session first. Clearing latest keeps a fix from the
            // previous session from being sent under the new token.
            if (token != session) {
                sharing?.cancel()
                locationManager.removeUpdates(this)
                latest = null
                token = session
                val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                // GPS is used only with fine permission, while network is always tried. Providers
                // the device lacks are filtered out, so with coarse permission only, the list
                // holds at most network.
                val providers = listOfNotNull(if (fine) LocationManager.GPS_PROVIDER else null, LocationManager.NETWORK_PROVIDER)
                    .filter { locationManager.allProviders.contains(it) }
                providers.forEach { provider ->
                    locationManager.getLastKnownLocation(provider)?.let(::onLocationChanged)
                    // Asks for updates every 8 s with no distance threshold.
                    locationManager.requestLocationUpdates(provider, 8_000, 0f, this, Looper.getMainLooper())
                }
                sharing = scope.launch { share("Bearer $session") }
            }
        } catch (e: SecurityException) {
            stopSelf()
        } catch (e: IllegalStateException) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun share(auth: String) {
        while (currentCoroutineContext().isActive) {
            // Only fixes from the last 30 s whose provider is still enabled are sent
            val point = latest?.takeIf { current ->
                SystemClock.elapsedRealtimeNanos() - current.elapsedRealtimeNanos in 0L..30_000_000_000L &&
                    locationManager.isProviderEnabled(current.provider.orEmpty())
            }
            // For example, a fix taken 31 s ago fails the age check, so point is null. Nothing is
            // sent, and the loop checks again after 2 s instead of 12 s.
            val result = if (point == null) null else contactResult {
                api.driverSearchPosition(auth, DriverSearchPosition(point.latitude, point.longitude))
            }
            val code = (result?.exceptionOrNull() as? HttpException)?.code()
            // Other failures are ignored and the send is retried on the next pass. Rejected
            // credentials end the service, and onDestroy then cancels this loop.
            if (code == 401 || code == 403) {
                stopSelf()
                return
            }
            delay(if (point == null) 2_000L else 12_000L)
        }
    }

    override fun onLocationChanged(location: Location) {
        val current = latest
        // Keeps latest from moving backwards in elapsed time across providers. A fix with an equal
        // timestamp still replaces the current one.
        if (current != null && location.elapsedRealtimeNanos < current.elapsedRealtimeNanos) return
        latest = location
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Either permission is enough here; onStartCommand chooses between GPS and network
         * afterwards.
         */
        fun hasPermission(context: Context): Boolean =
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun start(context: Context, token: String) = ContextCompat.startForegroundService(
            context, Intent(context, DriverLocationService::class.java).putExtra("token", token)
        )

        /**
         * Stopping the service runs onDestroy, which removes the location updates and cancels
         * sharing.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, DriverLocationService::class.java))
        }
    }
}

/*
 * Starts the driver location service each time the screen resumes while a token exists and
 * tracking is enabled, and stops it otherwise.
 */
@Composable
fun MonitorDriverSearchLocation(
    token: String?,
    enabled: Boolean,
    permissionRevision: Int,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Changing any key, such as bumping permissionRevision, relaunches the effect and checks
    // permission again.
    LaunchedEffect(token, enabled, lifecycle, permissionRevision) {
        if (token != null && enabled) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Start failures are swallowed, and the next resume tries again.
            if (DriverLocationService.hasPermission(context)) runCatching { DriverLocationService.start(context, token) }
        }
        else DriverLocationService.stop(context)
    }
}
