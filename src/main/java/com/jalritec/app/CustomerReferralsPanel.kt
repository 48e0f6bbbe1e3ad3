/*
 * Shows a customer's referral credit and lets them share their invite code. The token from the
 * session keys all state, so switching accounts starts fresh. An effect keyed on the token and the
 * retry counter fetches the balance, and the layout chooses between a progress bar, the details
 * and a retry button from the result and the failure flag.
 */
package com.jalritec.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.ReferralBalance
import com.jalritec.app.domain.money
import java.util.concurrent.CancellationException

@Composable
fun CustomerReferralsPanel(vm: TlenViewModel) {
    // With no session the composable returns before creating any state or effect, so nothing is
    // drawn.
    val token = vm.session?.token ?: return
    val context = LocalContext.current
    // Bumped by the retry button to re-run the loading effect.
    var refreshVersion by remember(token) { mutableIntStateOf(0) }
    // Keyed on the token so a different session starts with no balance instead of showing the
    // previous account's figures.
    var balance by remember(token) {
        mutableStateOf<ReferralBalance?>(null)
    }
    var loadFailed by remember(token) { mutableStateOf(false) }

    // Runs again when the token changes or the counter is bumped, and Compose cancels the previous
    // run when either key changes.
    LaunchedEffect(token, refreshVersion) {
        // Cleared first so a retry hides the old error while loading, while any earlier balance
        // stays on screen until the new one arrives.
        loadFailed = false
        try {
            balance = vm.referralBalance(token)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            loadFailed = true
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            Text(
                "Referidos",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Black,
            )

            // Copied to a local so the null check smart-casts, which a delegated state property
            // does not allow.
            val current = balance
            if (current != null) {
                Text(
                    "Gana ${money(current.reward)} por cada cliente nuevo que reciba una compra de ${money(current.minimum)} o más en productos pagados en dinero.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "${money(current.available)} de crédito disponible",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text("${current.invited} registrados · ${current.qualified} con compra elegible")
                Text("Tu código · ${current.code}", fontWeight = FontWeight.Bold)
                Button(
                    onClick = { shareInvite(context, current) },
                ) {
                    Icon(Icons.Outlined.Share, null)
                    Text("Compartir", Modifier.padding(start = 8.dp))
                }
            }
            if (loadFailed) Text("No pudimos actualizar tus referidos.")
            // The progress bar shows only before the first result with no error. After a failure
            // that had earlier data, the old figures, the error text and the retry button all show
            // together.
            if (current == null && !loadFailed) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                TextButton(
                    onClick = { refreshVersion += 1 },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    ),
                ) {
                    Icon(Icons.Outlined.Refresh, null)
                    Text("Actualizar", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * Builds plain text with the code, adding the invite link on its own line only when one exists,
 * and lets the user pick the target app through the system chooser.
 */
private fun shareInvite(context: Context, current: ReferralBalance) {
    val message = buildString {
        append("Te invito a JalriTec. Usa mi código ${current.code} al crear tu cuenta de cliente.")
        current.inviteUrl?.let { append("\n").append(it) }
    }
    val intent = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, message)
    context.startActivity(Intent.createChooser(intent, "Compartir invitación"))
}
