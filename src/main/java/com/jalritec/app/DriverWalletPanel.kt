/*
 * Shows a button that opens a dialog with the driver's operating fund: its balance, up to three
 * recent top-ups and the latest debit. From the dialog the driver can also submit a bank transfer
 * for review. The fetch through vm.driverWallet() runs whenever the dialog opens or the revision
 * counter changes. A successful top-up clears both fields and bumps revision, so the wallet
 * reloads. While sending is true, the dialog cannot be dismissed.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.DriverWalletState
import com.jalritec.app.domain.cents
import com.jalritec.app.domain.money
import kotlinx.coroutines.launch

@Composable
fun DriverWalletPanel(vm: TlenViewModel) {
    var open by remember { mutableStateOf(false) }
    var wallet by remember { mutableStateOf<DriverWalletState?>(null) }
    // Only used to re-trigger the effect below; Retry and a successful top-up both increment it.
    var revision by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Restarts whenever open or revision changes and does nothing while closed. Wallet is never
    // reset, so on reopening the previous balance stays visible until the new fetch finishes.
    LaunchedEffect(open, revision) {
        if (open) contactResult { vm.driverWallet() }.onSuccess { wallet = it }.onFailure { error = "No se pudo consultar el fondo." }
    }
    OutlinedButton(onClick = { error = null; open = true }, modifier = Modifier.fillMaxWidth()) { Text("Fondo operativo") }
    // While closed, only the button is composed and no dialog exists.
    if (!open) return
    val current = wallet
    // Re-parsed on every recomposition; a null result keeps the send button disabled.
    val value = cents(amount)
    AlertDialog(
        onDismissRequest = { if (!sending) open = false },
        title = { Text("Fondo operativo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The spinner shows only while there is neither data nor an error, so a failed
                // first load shows the message and the Retry button instead.
                if (current == null && error == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                current?.let { wallet ->
                    Text(money(wallet.balance), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text("Saldo disponible. Se descuenta el monto que debes a JalriTec al completar un pedido en efectivo si el saldo alcanza.")
                    Text(wallet.instructions ?: "Solicita a administración las instrucciones de transferencia.", style = MaterialTheme.typography.bodySmall)
                    // Input is cut to 12 characters, which bounds what cents() has to parse.
                    Field(amount, { amount = it.take(12) }, "Importe transferido (RD$)", sending)
                    Field(reference, { reference = it.take(80) }, "Referencia bancaria", sending)
                    if (wallet.topups.isNotEmpty()) {
                        Text("Recargas recientes", fontWeight = FontWeight.Bold)
                        // Only the first three entries are shown, in the order the wallet returns
                        // them.
                        wallet.topups.take(3).forEach { topup ->
                            val status = when (topup.status) { "approved" -> "Acreditada"; "rejected" -> "Rechazada"; else -> "Pendiente de revisión" }
                            Text("${money(topup.amount)} · $status · ${topup.reference}")
                        }
                    }
                    // Only the first debit is shown; nothing appears when the list is empty.
                    wallet.debits.firstOrNull()?.let { debit -> Text("Último descuento · ${money(debit.amount)}") }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (current == null) TextButton(onClick = { error = null; revision++ }) { Text("Reintentar") }
            else Button(
                enabled = !sending && value != null && value in 1..10_000_000L && reference.trim().matches(Regex("[A-Za-z0-9-]{4,80}")),
                onClick = {
                    sending = true; error = null
                    scope.launch {
                        // The enabled check guarantees value is non-null and between 1 and
                        // 10,000,000. The trimmed reference must be 4 to 80 letters, digits or
                        // hyphens, so "AB-12" passes and "AB 12" is rejected.
                        contactResult { vm.requestWalletTopup(requireNotNull(value), reference.trim()) }.onSuccess {
                            amount = ""; reference = ""; revision++
                        }.onFailure { error = "No se pudo registrar la recarga. Verifica la referencia y el importe." }
                        // Runs after either outcome, which re-enables Close and outside-tap
                        // dismissal.
                        sending = false
                    }
                }
            ) { Text("Enviar para revisión") }
        },
        dismissButton = { TextButton(enabled = !sending, onClick = { open = false }) { Text("Cerrar") } }
    )
}
