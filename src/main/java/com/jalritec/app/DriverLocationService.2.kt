/*
 * Starts the driver location service each time the screen resumes while a token exists and
 * tracking is enabled, and stops it otherwise.
 */
package com.jalritec.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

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
