/*
 * Checks a JSON endpoint for a newer build and offers its APK in a dialog. AppUpdatePrompt runs
 * the blocking latestUpdate off the main thread each time the lifecycle reaches RESUMED and keeps
 * the result in Compose state. Dismissing records the offered code so that code and older ones are
 * not offered again.
 */
package com.jalritec.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.jalritec.app.data.apiBaseUrl
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Redirects are not followed, so a 3xx reply fails isSuccessful in latestUpdate and yields no
 * update.
 */
private val updateClient = OkHttpClient.Builder()
    .callTimeout(8, TimeUnit.SECONDS)
    .followRedirects(false)
    .build()

private fun latestUpdate(): AppUpdate? {
    val apiBase = apiBaseUrl.substringBefore("/api/v1/")
    val applicationId = "com.jalritec.app"
    val request = Request.Builder()
        .url("$apiBase/android-updates/$applicationId.json")
        .header("Cache-Control", "no-cache")
        .build()

    // Blocking call. Missing keys or malformed JSON throw instead of returning null.
    updateClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) return null
        val body = response.body?.string() ?: return null
        val values = JSONObject(body)
        val code = values.getInt("versionCode")
        val name = values.getString("versionName")
        // Only version codes above 42 count as updates
        if (code <= 42) return null
        if (values.getString("applicationId") != applicationId) return null
        if (!name.matches(Regex("""[0-9]+(?:[.][0-9]+){1,3}"""))) return null
        return AppUpdate(
            code,
            name,
            "$apiBase/android-updates/$applicationId-$code.apk",
        )
    }
}

@Composable
fun AppUpdatePrompt() {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val context = LocalContext.current
    val update = remember { mutableStateOf<AppUpdate?>(null) }
    // This value is remembered only while the composable stays composed, so dismissals are lost
    // when it leaves the composition.
    val dismissedCode = remember { mutableStateOf(0) }
    val downloadError = remember { mutableStateOf(false) }

    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // runCatching turns network, timeout and JSON failures into null, which leaves any
            // dialog already shown unchanged.
            val latest = withContext(Dispatchers.IO) { runCatching { latestUpdate() }.getOrNull() }
            // Starting from 0, the first valid result is shown. After code 43 is dismissed, a
            // refetch of 43 is ignored, but 44 appears.
            if (latest != null && latest.code > dismissedCode.value) update.value = latest
        }
    }

    val available = update.value ?: return
    fun dismiss() {
        dismissedCode.value = available.code
        downloadError.value = false
        update.value = null
    }

    AlertDialog(
        onDismissRequest = { dismiss() },
        title = { Text("Actualización disponible", maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Text(
                if (downloadError.value) "No se pudo abrir el navegador. Intenta de nuevo." else "La versión ${available.name} ya está disponible. Android te pedirá confirmar la instalación.",
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(available.apk)))
                        dismiss()
                    } catch (_: ActivityNotFoundException) {
                        // Keeps the dialog open with the error text until a later successful tap
                        // or a dismissal.
                        downloadError.value = true
                    }
                },
            ) { Text("Descargar") }
        },
        dismissButton = { TextButton(onClick = { dismiss() }) { Text("Más tarde") } },
    )
}
