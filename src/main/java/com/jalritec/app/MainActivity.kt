/*
 * Hosts the Compose UI and turns launch and re-delivered intents into observable link state that
 * the JalriTec composable reads and clears through the callbacks it is given. onCreate first
 * restores the pending referral and private invitation codes from shared preferences, then parses
 * the launch intent, so a code arriving in that intent replaces the stored one. onNewIntent runs
 * the same parsing for later intents. A process-wide foreground flag follows onResume and onPause,
 * and the dark-mode choice is persisted and applied only while a session exists.
 */
package com.jalritec.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import java.util.UUID

class MainActivity : ComponentActivity() {
    /**
     * Each of these is Compose state, so assigning it recomposes JalriTec. JalriTec resets each one to
     * null through the matching lambda passed in onCreate.
     */
    var storeLink by mutableStateOf<Long?>(null)
    var privateInviteLink by mutableStateOf<String?>(null)
    var referralLink by mutableStateOf<String?>(null)
    var contactLink by mutableStateOf<String?>(null)
    var callAnswerLink by mutableStateOf<String?>(null)
    private var ratingLink by mutableStateOf<Long?>(null)
    /**
     * A counter rather than a boolean, so every new request changes the value and can be noticed
     * even if the previous request was already handled.
     */
    var openOrders by mutableIntStateOf(0)
        private set
    var openCatalog by mutableIntStateOf(0)
        private set

    override fun onResume() {
        super.onResume()
        inForeground = true
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it is already false while the rest of the
        // pause runs.
        inForeground = false
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntentLinks(intent)
    }

    // Reads notification extras and deep links from the intent into the screen state.
    private fun readIntentLinks(intent: Intent) {
        // When a callback order is found, it wins and the extras and URI are not examined at all.
        TlenCallHistory.orderForCallback(this, intent)?.let {
            contactLink = it
            return
        }
        if (intent.getBooleanExtra("open_customer_orders", false)) {
            openOrders++
            intent.removeExtra("open_customer_orders")
        }
        if (intent.getBooleanExtra("open_catalog_from_shopping_reminder", false)) {
            openCatalog++
            intent.removeExtra("open_catalog_from_shopping_reminder")
        }
		// Only the extras above apply to intents without a data URI.
		val openedUri = intent.data ?: return
		callNotificationLink(openedUri)?.let {
			// The call is passed on only when answer is true, and a false answer sets
			// callAnswerLink to null. There is no return, so the URI still goes through the checks
			// below.
			callAnswerLink = it.call.takeIf { _ -> it.answer }
			contactLink = it.order
			intent.data = null
		}
        if (openedUri.scheme == "jalritec" && openedUri.host == "contacto") {
            // A last segment that does not parse as a UUID sets contactLink to null and overwrites
            // any value set just above.
            contactLink = openedUri.lastPathSegment?.takeIf {
                runCatching { UUID.fromString(it) }.isSuccess
            }
            intent.data = null
        }
        if (openedUri.scheme == "jalritec" && openedUri.host == "valoracion") {
            // For example, "42" gives 42, while "0" or "abc" give null.
            ratingLink = openedUri.lastPathSegment?.toLongOrNull()?.takeIf { it > 0L }
            intent.data = null
        }
        if (openedUri.scheme == "jalritec" && openedUri.host == "negocio") {
            // A non-numeric segment sets storeLink to null. The URI is taken off the intent, so a
            // recreated activity does not open the store again.
            storeLink = openedUri.lastPathSegment?.toLongOrNull()
            intent.data = null
        }
        if (openedUri.scheme == "jalritec" && openedUri.host == "empresa" ||
            (openedUri.scheme == "https" &&
                openedUri.pathSegments.firstOrNull() == "invitacion")
        ) {
            openedUri.lastPathSegment?.uppercase(Locale.ROOT)?.takeIf {
                // The check runs after uppercasing, so "ab12…" with 20 characters in total is
                // accepted. Any other length is ignored.
                Regex("[A-Z0-9]{20}").matches(it)
            }?.let {
                // The code is saved before the state is set, so it is still pending after a
                // restart until JalriTec calls the removal lambda.
                getSharedPreferences("private_invitation", MODE_PRIVATE)
                    .edit().putString("pending", it).apply()
                privateInviteLink = it
                intent.data = null
            }
        }
        if (openedUri.scheme == "jalritec" && openedUri.host == "referido" ||
            (openedUri.scheme == "https" &&
                openedUri.pathSegments.firstOrNull() == "abrir-referido")
        ) {
            openedUri.lastPathSegment?.uppercase(Locale.ROOT)?.takeIf {
                // Same flow as invitations, but referral codes must be exactly 12 characters.
                Regex("[A-Z0-9]{12}").matches(it)
            }?.let {
                getSharedPreferences("referral", MODE_PRIVATE)
                    .edit().putString("pending", it).apply()
                referralLink = it
                intent.data = null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val referralPrefs = getSharedPreferences("referral", MODE_PRIVATE)
        referralLink = referralPrefs.getString("pending", null)
        val privateInvitePrefs = getSharedPreferences("private_invitation", MODE_PRIVATE)
        privateInviteLink = privateInvitePrefs.getString("pending", null)
        readIntentLinks(intent)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        val appearancePrefs = getSharedPreferences("appearance", MODE_PRIVATE)
        setContent {
            var dark by remember {
                mutableStateOf(appearancePrefs.getBoolean("dark", false))
            }
            val customerVm: TlenViewModel = viewModel()
            // Dark theme only applies while a session is active.
            val darkTheme = dark && customerVm.session != null
            MaterialTheme(colorScheme = if (darkTheme) TlenDark else TlenLight) {
                AppUpdatePrompt()
                JalriTec(
                    darkTheme,
                    storeLink,
                    referralLink,
                    openOrders,
                    openCatalog,
                    { storeLink = null },
                    { referralLink = null },
                    { referralPrefs.edit().remove("pending").apply() },
                    privateInviteLink,
                    { privateInviteLink = null },
                    contactLink,
                    { contactLink = null },
                    { privateInvitePrefs.edit().remove("pending").apply() },
                    callAnswerLink,
                    { callAnswerLink = null },
                    {
                        dark = it
                        appearancePrefs.edit().putBoolean("dark", it).apply()
                    },
                    customerVm,
                    ratingLink,
                    { ratingLink = null },
                )
            }
        }
    }

    companion object {
        /**
         * Shared by every instance of the activity and writable only through the lifecycle
         * callbacks above.
         */
        internal var inForeground = false
            private set
    }
}
