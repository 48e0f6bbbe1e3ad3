/*
 * The chat side of an order's contact dialog: a header with the peer, the internet call and an
 * optional phone dial, the thread as MessageRow items (own messages on the right, with a read
 * mark), the state line (loading, offline, error) and the draft with its send button. All state
 * arrives as parameters; the buttons only invoke the given callbacks.
 */
package com.jalritec.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalritec.app.data.OrderMessage
import java.util.Locale

@Composable
fun OrderChatScreen(
    peerName: String?,
    order: String,
    messages: List<OrderMessage>,
    loading: Boolean,
    realTimeAvailable: Boolean,
    error: String?,
    message: String,
    sending: Boolean,
    onMessageChange: (String) -> Unit,
    canStartCall: Boolean,
    onStartCall: () -> Unit,
    onBack: () -> Unit,
    onCallPeer: (() -> Unit)?,
    onSend: () -> Unit,
) {
    // sent_at is an ISO instant; the row shows its hour and minute.
    val rows = remember(messages) { messages.map { MessageRow(it, it.sentAt?.substringAfter('T')?.take(5)) } }
    val list = rememberLazyListState()
    LaunchedEffect(rows.size) { if (rows.isNotEmpty()) list.scrollToItem(rows.lastIndex) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver") }
                Column(Modifier.weight(1f)) {
                    Text(peerName ?: "Contacto de JalriTec", fontWeight = FontWeight.Bold)
                    Text("Pedido #${order.take(8).uppercase(Locale.ROOT)}", style = MaterialTheme.typography.bodySmall)
                }
                if (onCallPeer != null) IconButton(onCallPeer) { Icon(Icons.Filled.Phone, "Llamar al teléfono") }
                IconButton(onStartCall, enabled = canStartCall) { Icon(Icons.Filled.Call, "Llamar por internet") }
            }
            if (!loading && !realTimeAvailable && error == null)
                Text("Conectando con el chat…", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            if (error != null)
                Text(error, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                else LazyColumn(
                    Modifier.fillMaxSize(), list, PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (rows.isEmpty()) item { Text("Todavía no hay mensajes en este pedido.") }
                    items(rows, key = ChatRow::key) { row -> ChatBubble(row) }
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    message, onMessageChange, Modifier.weight(1f),
                    placeholder = { Text("Escribe un mensaje") },
                    supportingText = { Text("${message.length}/1000") },
                )
                IconButton(onSend, enabled = message.isNotBlank() && !sending && realTimeAvailable) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Enviar")
                }
            }
        }
    }
}

/** One message: own ones on the right with "Leído" once the peer read them. */
@Composable
private fun ChatBubble(row: MessageRow) {
    val mine = row.message.mine
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(10.dp)) {
                Text(row.message.body)
                val mark = if (!mine) null else if (row.message.readAt != null) "Leído" else "Enviado"
                listOfNotNull(row.time, mark).takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
