/*
 * Renders a button that gets the device's latitude and longitude and hands them to the caller, or
 * hands over an error message instead. The composable checks whether either location permission is
 * held. If one is, it runs a shared capture lambda; if not, it asks through a permission launcher
 * first. pickCoordinates then queries LocationManager and reports one result through onPoint or
 * onError. With autoLocate set, capture also runs on entry when permission already exists.
 */
package com.jalritec.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Button that reads the device's coordinates, asking for the location permission first when it has not
 * been granted. Uses a recent last-known fix from the platform [LocationManager] (GPS when fine location
 * is granted, plus network), otherwise requests a current fix on API 30+.
 *
 * @param onPoint called with (lat, lng) once a fix is read.
 * @param onError called with a short user-facing message when location can't be obtained.
 */
@Composable
fun DeviceCoordinates(
    onPoint: (Double, Double) -> Unit,
    onError: (String) -> Unit,
    label: String = "Detectar mi dirección",
    autoLocate: Boolean = false,
    permissionDenied: String = "Puedes buscar tu dirección por nombre.",
    unavailable: String = "No hay una lectura de ubicación. Puedes buscar tu dirección por nombre.",
) {
    val context = LocalContext.current
    val fine = Manifest.permission.ACCESS_FINE_LOCATION
    val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    // Rebuilt only when a callback, the context or the message changes, so the effect, launcher
    // and click all call the same current lambda.
    val capture = remember(onPoint, context, onError, unavailable) {
        { pickCoordinates(context, onPoint, onError, unavailable) }
    }

    val hasPermission = context.checkSelfPermission(fine) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(coarse) == PackageManager.PERMISSION_GRANTED
    // Keyed on autoLocate alone, so it runs on first composition and when that flag flips, not
    // when permission is granted later.
    LaunchedEffect(autoLocate) {
        if (autoLocate && hasPermission) capture()
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        if (grants[fine] == true ||
            grants[coarse] == true
        ) {
            capture()
        } else {
            onError(permissionDenied)
        }
    }

    // Re-checks permission at click time instead of using hasPermission from the last composition.
    TextButton(onClick = {
        if (context.checkSelfPermission(fine) ==
            PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(coarse) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            capture()
        } else {
            // Asking for both lets the system dialog offer precise or approximate access.
            launcher.launch(
                arrayOf(
                    coarse,
                    fine,
                ),
            )
        }
    }) {
        Text(label)
    }
}

private fun pickCoordinates(
    context: Context,
    onPoint: (Double, Double) -> Unit,
    onError: (String) -> Unit,
    unavailable: String,
) {
    val manager = context.getSystemService(LocationManager::class.java)!!
    fun deliver(loc: Location?) {
        // A null fix, from a stale cache or a failed current request, becomes the unavailable
        // message.
        loc?.let { onPoint(it.latitude, it.longitude) } ?: onError(unavailable)
    }

    try {
        val hasFine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // GPS only when fine location is granted; network always.
        val candidates = buildList {
            // The GPS provider needs fine permission, so coarse-only grants fall back to network.
            if (hasFine) add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }.filter { manager.isProviderEnabled(it) }

        // Newest last-known fix, accepted if it is under two minutes old.
        val last = candidates.mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        // Under two minutes is 120,000 ms: a fix 90 s old passes, one 3 min old does not.
        val usable = last != null && (System.currentTimeMillis() - last.time) < 2 * 60 * 1000

        when {
            usable -> deliver(last)
            // Uses the first enabled provider, GPS when fine is granted. The callback runs on the
            // main thread, and with no enabled provider the result is null.
            candidates.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                manager.getCurrentLocation(
                    candidates.first(),
                    null,
                    context.mainExecutor,
                ) { loc -> deliver(loc) }
            else -> deliver(null)
        }
    } catch (_: SecurityException) {
        // Location calls throw this when permission is missing at call time.
        onError(unavailable)
    }
}
