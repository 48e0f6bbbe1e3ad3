/*
 * Shows an order's contact dialog, with chat and voice call, and decides when to open it.
 * OrderContactHost polls the inbox every 3.5 seconds while started. It opens the conversation for a
 * pending call, offers a snackbar for unseen messages, and keeps per-order saved state that it
 * drops once an order is delivered. OrderConversation owns one order's dialog: runContactPoll
 * feeds its state, call and availability flags, a tick counter restarts that poll, and setCallBusy tells
 * the host when a call or permission request is running so it won't switch orders. Starting or
 * answering a call first goes through the microphone permission.
 */
package com.jalritec.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderContactInbox
import com.jalritec.app.data.OrderContactState
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Full-width tonal button with a chat icon; the icon has no content description, so the label text
 * alone names the action for accessibility.
 */
@Composable
fun OrderContactButton(onClick: () -> Unit) {
    FilledTonalButton(onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.AutoMirrored.Outlined.Chat, null)
        Spacer(Modifier.width(8.dp))
        Text("Abrir chat")
    }
}

/**
 * Hosts at most one OrderConversation, for the order in order; open(null) closes it and open(id)
 * switches orders. Everything remembered here is keyed on token, so a new token drops the inbox,
 * the announced-message set and all saved conversation state.
 */
@Composable
fun OrderContactHost(
    api: OrderContactApi,
    token: String,
    order: String?,
    answerCall: String?,
    consumeAnswer: () -> Unit,
    snackbar: SnackbarHostState,
    deliveredOrders: Set<String>,
    open: (String?) -> Unit,
) {
    val auth = "Bearer $token"
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val inboxState = remember(token) { mutableStateOf(OrderContactInbox(emptyList(), emptyList())) }
    val inbox: OrderContactInbox? by inboxState
    // Ids already announced in a snackbar, so each message is announced at most once per token
    // even though every poll returns it again.
    val announcedMessages = remember(token) { mutableSetOf<Long>() }
    // Keeps each order's rememberSaveable state (draft text and clientId) under the order id, so
    // reopening a chat restores its unsent draft.
    val saveableStateHolder = key(token) { rememberSaveableStateHolder() }
    // Set by the open conversation; while true, a call for another order does not pull the dialog
    // away. It resets to false whenever order changes.
    var callBusy by remember(token, order) { mutableStateOf(false) }
    // Delivered orders lose their saved draft state, and a chat open for a delivered order is
    // closed.
    LaunchedEffect(deliveredOrders, order) {
        deliveredOrders.forEach(saveableStateHolder::removeState)
        if (order != null && order in deliveredOrders) open(null)
    }
    // Polls only while the lifecycle is at least STARTED; a failed fetch is swallowed and the
    // previous inbox stays, and the loop restarts when auth changes.
    LaunchedEffect(auth, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        runContactHost(api, auth, context, inboxState)
    }}
    // The first call on an order that isn't delivered; it drives auto-opening and also suppresses
    // message snackbars.
    val call = inbox?.calls?.firstOrNull { it.orderId !in deliveredOrders }
    // Example: chat for order A is open and idle, and a call arrives for B, so open(B) replaces A.
    // If A has a call or permission request running, callBusy blocks the switch until it clears
    // and this effect reruns.
    LaunchedEffect(call?.id, order, callBusy) {
        if (call != null && call.orderId != order && !callBusy) open(call.orderId)
    }
    // key(token, order) gives each order a fresh composition, so OrderConversation's plain
    // remember state never carries over between orders, while the provider restores saveable
    // state.
    if (order != null && order !in deliveredOrders)
        key(token, order) {
            saveableStateHolder.SaveableStateProvider(order) {
                OrderConversation(
                    api,
                    auth,
                    order,
                    answerCall,
                    consumeAnswer,
                    { callBusy = it },
                    { open(null) },
                )
            }
        }
    // Messages on delivered orders are never announced.
    val newMessages = inbox?.messages.orEmpty().filter { it.orderId !in deliveredOrders }
    // Announces only while no chat is open and no call is pending. The first message whose id is
    // newly added to announcedMessages wins, so each run shows at most one snackbar, and a rerun
    // cancels a snackbar still waiting.
    LaunchedEffect(newMessages.map { it.id }, order, call?.id) {
        if (order == null && call == null) newMessages.firstOrNull { announcedMessages.add(it.id) }?.let {
            // take(8) shows the first eight characters of the order id, uppercased with
            // Locale.ROOT so the text doesn't vary with the device locale.
            val result = snackbar.showSnackbar(
                "Nuevo mensaje del pedido #${
                    it.orderId.take(8).uppercase(Locale.ROOT)}",
                "Abrir chat",
                true,
                SnackbarDuration.Long,
            )
            if (result == SnackbarResult.ActionPerformed)
                open(it.orderId)
        }
    }
}

/**
 * Full-screen dialog for one order that shows the call screen while a call is visible and the chat
 * otherwise. Its remember state lives only as long as the host's key(token, order) block.
 */
@Composable private fun OrderConversation(
    api: OrderContactApi,
    auth: String,
    order: String,
    answerCall: String?,
    onAnswerConsumed: () -> Unit,
    setCallBusy: (Boolean) -> Unit,
    close: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The holders are shared with runContactPoll, joinCallAction, submitOrderMessage and
    // orderVoiceCallContent; the delegated vars read and write the same states.
    val stateHolder = remember { mutableStateOf<OrderContactState?>(null) }
    val state by stateHolder
    val available = remember { mutableStateOf(false) }
    val contactAvailable by available
    val callOverride = remember { mutableStateOf<OrderVoiceCall?>(null) }
    val currentCall by callOverride
    val dismissedCall = remember { mutableStateOf<String?>(null) }
    var endedCallId by dismissedCall
    val joined = remember { mutableStateOf<String?>(null) }
    var joinedCallId by joined
    val mediaStatus = remember { mutableStateOf<String?>(null) }
    val mediaState by mediaStatus
    val mutedHolder = remember { mutableStateOf(false) }
    var muted by mutedHolder
    val draft = rememberSaveable { mutableStateOf("") }
    var message by draft
    // clientId is drawn anew on every edit and after each successful send, so retrying an
    // unchanged draft after a failure reuses the same id.
    val draftId = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var clientId by draftId
    val sendingHolder = remember { mutableStateOf(false) }
    var sending by sendingHolder
    val callBusy = remember { mutableStateOf(false) }
    var busy by callBusy
    val error = remember { mutableStateOf<String?>(null) }
    var info by error
    // Action held until the microphone permission result; while non-null it also counts as busy
    // for the host and disables starting a call.
    var pendingPermissionAction by remember {
        mutableStateOf<(() -> Unit)?>(null)
    }
    // A key of the sync effect, so incrementing it restarts runContactPoll after call changes
    // and sends.
    val change = remember { mutableIntStateOf(0) }
    var tick by change
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed ->
        val action = pendingPermissionAction
        // Cleared before running, so a later result can't rerun the action; on denial only the
        // info text is set.
        pendingPermissionAction = null
        if (allowed) action?.invoke()
        else info = "Activa el permiso de micrófono para hablar. El chat sigue disponible."
    }
    // Starts a call when incoming is null, otherwise answers it. Runs at once if RECORD_AUDIO is granted, otherwise only after
    // the user grants it.
    fun join(incoming: OrderVoiceCall?) {
        val action = {
            if (!busy) {
                busy = true
                joinCallAction(scope, error, incoming, api, auth, order, callOverride, joined, mutedHolder, mediaStatus, change, dismissedCall, callBusy)
            }
        }
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        ) action()
        else {
            pendingPermissionAction = action
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // A call set locally wins over the synced one, and the id in endedCallId stays hidden so a
    // finished call doesn't reappear from stale state.
    val liveCall = currentCall ?: state?.call
    val visibleCall = liveCall?.takeUnless { it.id == endedCallId }
    // Marks the call ended and unjoined before the server answers, so the call screen disappears
    // at once. History records rejected only for an incoming call still ringing, otherwise
    // completed.
    fun finish(id: String, leave: Boolean) {
        busy = true
        joinedCallId = null
        endedCallId = id
        cancelIncomingCall(context, id)
        scope.launch {
            // Cancellation is rethrown here, so leaving composition mid-request skips the outcome,
            // the busy reset and close().
            contactResult {
                withContext(Dispatchers.IO) {
                    endOrderCallRequest(api, auth, order, id)
                }
            }.onSuccess {
                TlenCallHistory.finish(
                    context,
                    id,
                    if (visibleCall != null && visibleCall.status == "ringing" && !visibleCall.mine)
                        "rejected"
                    else "completed",
                )
            }.onFailure {
                info = "Se detuvo el audio. No se pudo confirmar el cierre de la llamada."
            }
            busy = false
            tick++
            if (leave) close()
        }
    }
    // Back and dismiss both land here: ignored while busy. A joined call is finished and then the
    // dialog closes; otherwise it closes at once.
    fun exit() {
        if (busy) return
        val id = joinedCallId
        if (id != null) finish(id, true)
        else close()
    }
    // Reported after every successful composition, so the host's callBusy tracks the visible call,
    // in-flight work and a pending permission prompt.
    SideEffect {
        setCallBusy(visibleCall != null || busy || pendingPermissionAction != null)
    }
    val peerName = state?.peerName
    val messages = state?.messages.orEmpty()
    // A change in the newest peer message restarts the read-receipt effect.
    val latestPeerMessageId = messages.lastOrNull { !it.mine }?.id

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(tick, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            runContactPoll(change, api, auth, order, callBusy, callOverride, stateHolder, available, joined, dismissedCall, error, mutedHolder)
        }
    }
    // Read receipts are sent only while the chat, not a call, is showing and the screen is
    // resumed.
    LaunchedEffect(latestPeerMessageId, visibleCall?.id, lifecycle) {
        if (visibleCall == null && latestPeerMessageId != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                retryOrderRead(api, auth, order, latestPeerMessageId)
            }
        }
    }

    // answerCall is acted on only once the contact poll has answered; until then it stays set and
    // this effect reruns when contactAvailable flips. A matching visible call that is ringing and not ours
    // is joined; if a different call or none is visible, the request is dropped as ended.
    LaunchedEffect(answerCall, visibleCall?.id, contactAvailable) {
        if (answerCall != null &&
            visibleCall != null &&
            visibleCall.id == answerCall &&
            visibleCall.status == "ringing" &&
            !visibleCall.mine &&
            contactAvailable
        ) {
            onAnswerConsumed()
            join(visibleCall)
            return@LaunchedEffect
        }
        if (answerCall != null && contactAvailable && visibleCall?.id != answerCall) {
            onAnswerConsumed()
            info = "La llamada ya terminó."
        }
    }

    // Outside clicks don't dismiss, and back goes through exit so a joined call is finished first.
    // Platform width and system-window fitting are off so the content can fill the screen edge to
    // edge.
    Dialog(
        onDismissRequest = ::exit,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        if (visibleCall != null) {
            OrderPhoneScreen(
                visibleCall,
                peerName ?: "Contacto de JalriTec",
                order,
                mediaState.orEmpty(),
                muted,
                joinedCallId == visibleCall.id,
                busy || pendingPermissionAction != null,
                info,
                { join(visibleCall) },
                { finish(visibleCall.id, false) },
                { muted = !muted },
                // The ringing screen clears the notification, records the call and tells the caller
                // it rings.
                { presentIncomingOrderCall(context, visibleCall, order, state, api, auth) },
            ) {
                orderVoiceCallContent(visibleCall, state, api, auth, order, joined, mutedHolder, mediaStatus)
            }
        } else {
            // Dialing is only offered for numbers in international E.164 form.
            val phone = state?.peerPhone?.takeIf { Regex("^\\+[1-9][0-9]{7,14}$").matches(it) }
            // Loading shows until the first state or an error arrives. Input is capped at 1000
            // UTF-16 units and a trailing high surrogate is dropped: 999 chars plus a two-unit
            // emoji cut to 1000 end mid-pair, so 999 remain.
            OrderChatScreen(
                peerName,
                order,
                messages,
                loading = state == null && info == null,
                realTimeAvailable = contactAvailable,
                error = info,
                message = message,
                sending = sending,
                onMessageChange = {
                    val trimmed = it.take(1000)
                    message = if (trimmed.lastOrNull()?.isHighSurrogate() == true)
                        trimmed.dropLast(1)
                    else trimmed
                    clientId = UUID.randomUUID().toString()
                },
                canStartCall = contactAvailable && !busy && pendingPermissionAction == null,
                onStartCall = { join(null) },
                onBack = ::exit,
                onCallPeer = if (phone == null) null else {
                    {
                        // ACTION_DIAL only opens the dialer with the number filled in and needs no
                        // call permission; a missing dialer app is caught and shown as info.
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)),
                            )
                        }.onFailure {
                            info = "No se pudo abrir la aplicación Teléfono."
                        }
                    }
                },
                onSend = {
                    sending = true
                    info = null
                    // Sends with the current clientId; on success the draft clears, a new id is
                    // drawn and tick restarts the poll to fetch the message. sending resets after
                    // either outcome.
                    scope.launch { submitOrderMessage(api, auth, order, draftId, draft, change, error, sendingHolder) }
                },
            )
        }
    }
}
