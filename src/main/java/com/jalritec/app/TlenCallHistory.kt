/*
 * Tracks incoming order calls from the moment they are shown until an outcome ends them, and on
 * API 34+ mirrors each one into the system call log as a self-managed Telecom call. presented
 * records the call and starts a 100-second fallback that ends it as "unknown", and reconcile
 * passes server outcomes on to answered or finish. TelecomHistory keeps per-call Entry state
 * because the CallControl arrives asynchronously. Active and end requests made before it arrives
 * are stored and replayed by update once addCall succeeds. The Telecom call id is saved in shared
 * preferences against the order id, so orderForCallback can resolve a call-back intent raised from
 * the log.
 */
package com.jalritec.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import com.jalritec.app.data.IncomingOrderCall
import com.jalritec.app.data.OrderCallOutcome
import java.util.UUID
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Tracks presented order calls until they finish. On API 34+ each call is
 * mirrored into the system call log through Telecom, and call-back intents
 * from that log are mapped back to their order.
 */
object TlenCallHistory {
    private const val STORE = "jalritec_call_history"
    private const val CALLBACK_UUID = "android.telecom.extra.UUID"
    private const val CALLBACK = "android.telecom.action.CALL_BACK"
    /**
     * recent holds calls in progress by call id. finished remembers up to 150 ended ids in
     * insertion order, so a call presented again after it ended is ignored.
     */
    private val recent = linkedMapOf<String, IncomingOrderCall>()
    private val finished = linkedSetOf<String>()
    private val timeout = Handler(Looper.getMainLooper())

    fun presented(context: Context, call: IncomingOrderCall) {
        if (recent.containsKey(call.id) || finished.contains(call.id)) return
        recent[call.id] = call
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) TelecomHistory.add(app, call)
        // The timer is never cancelled. If a real outcome arrived first, finish finds no entry in
        // recent and returns, so the late timer does nothing.
        timeout.postDelayed({ finish(app, call.id, "unknown") }, 100_000)
    }

    fun reconcile(context: Context, outcomes: List<OrderCallOutcome>) {
        outcomes.forEach {
            // "active" means the call was answered but is not over yet. Every other outcome string
            // ends the call.
            if (it.outcome == "active") answered(it.id) else finish(context, it.id, it.outcome)
        }
    }

    fun answered(id: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) TelecomHistory.active(id)
    }

    fun finish(context: Context, id: String, outcome: String) {
        // remove returns null for unknown or already-finished ids, so repeated or late finish
        // calls have no effect.
        val call = recent.remove(id) ?: return
        // Because the set keeps insertion order, first() is the oldest id. It is dropped once a
        // 151st id is added.
        finished += id; if (finished.size > 150) finished.remove(finished.first())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) TelecomHistory.finish(id, outcome)
        if (outcome == "missed") {
            cancelIncomingCall(context, id)
            notifyMissedOrderCall(context, call)
        }
    }

    fun orderForCallback(context: Context, intent: Intent): String? {
        if (intent.action != CALLBACK) return null
        val extra = intent.getStringExtra(CALLBACK_UUID) ?: return null
        // Parsing and re-printing turns the extra into canonical UUID text, matching the key
        // rememberCallback stores from UUID.toString(). Malformed values yield null.
        val callId = runCatching { UUID.fromString(extra).toString() }.getOrNull() ?: return null
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(callId, null)
    }

    // Maps a Telecom call id to its order, keeping only the 150 most recent ids.
    private fun rememberCallback(context: Context, callId: String, order: String) {
        val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val previous = prefs.getString("entries", "").orEmpty().split(',').filter { it.isNotBlank() }
        // Re-adding an existing id moves it to the end. With 150 stored ids and a new one,
        // takeLast drops the oldest, and the next line removes that id's preference key.
        val next = (previous.filterNot { it == callId } + callId).takeLast(150)
        val editor = prefs.edit().putString(callId, order).putString("entries", next.joinToString(","))
        (previous - next.toSet()).forEach(editor::remove)
        editor.apply()
    }

    private object TelecomHistory {
        private val entries = linkedMapOf<String, Entry>()
        /**
         * Runs each task inline on the calling thread.
         */
        private val direct = Executor { it.run() }

        fun add(context: Context, call: IncomingOrderCall) {
            val telecom = context.getSystemService(TelecomManager::class.java) ?: return
            val handle = PhoneAccountHandle(ComponentName(context, MainActivity::class.java), "jalritec-voice")
            val entry = Entry()
            // The entry is registered before addCall, so active or finish calls made while Telecom
            // is still responding are recorded on it.
            entries[call.id] = entry
            val executor = context.mainExecutor
            val controls = object : CallControlCallback {
                // System requests to activate, hold, answer or stream are all refused. Only a
                // disconnect is accepted, and it also drops the entry.
                override fun onSetActive(result: Consumer<Boolean>) { result.accept(false) }
                override fun onSetInactive(result: Consumer<Boolean>) { result.accept(false) }
                override fun onAnswer(videoState: Int, result: Consumer<Boolean>) { result.accept(false) }
                override fun onCallStreamingStarted(result: Consumer<Boolean>) { result.accept(false) }
                override fun onDisconnect(cause: DisconnectCause, result: Consumer<Boolean>) {
                    entries.remove(call.id); result.accept(true)
                }
            }
            val events = object : CallEventCallback {
                override fun onCallEndpointChanged(endpoint: CallEndpoint) {}
                override fun onAvailableCallEndpointsChanged(endpoints: MutableList<CallEndpoint>) {}
                override fun onMuteStateChanged(isMuted: Boolean) {}
                override fun onCallStreamingFailed(reason: Int) {}
                override fun onEvent(event: String, extras: Bundle) {}
            }
            try {
                val account = PhoneAccount.builder(handle, "JalriTec")
                    .setCapabilities(PhoneAccount.CAPABILITY_SUPPORTS_TRANSACTIONAL_OPERATIONS)
                    .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_TEL, PhoneAccount.SCHEME_SIP))
                    .setExtras(Bundle().apply { putBoolean(PhoneAccount.EXTRA_LOG_SELF_MANAGED_CALLS, true) })
                    .build()
                telecom.registerPhoneAccount(account)
                // The number is accepted only as '+' followed by 8 to 15 digits with a non-zero
                // first digit. Anything else, or a null phone, falls back to a fixed sip address.
                val normalizedPhone = call.callerPhone?.takeIf { it.matches(Regex("^\\+[1-9][0-9]{7,14}$")) }
                val address = if (normalizedPhone != null) Uri.fromParts(PhoneAccount.SCHEME_TEL, normalizedPhone, null)
                    else Uri.fromParts(PhoneAccount.SCHEME_SIP, "jalritec@voz.jalritec.invalid", null)
                val safeName = call.callerName?.takeIf { it.isNotBlank() } ?: "JalriTec"
                val attributes = CallAttributes.Builder(handle, CallAttributes.DIRECTION_INCOMING, safeName, address)
                    .build()
                telecom.addCall(attributes, executor, object : OutcomeReceiver<CallControl, CallException> {
                    override fun onResult(result: CallControl) {
                        // The control is stored before update runs, because applyActive and
                        // applyEnd return early while it is null.
                        entry.control = result
                        rememberCallback(context, result.callId.uuid.toString(), call.orderId)
                        update(context, call.id)
                    }
                    override fun onError(error: CallException) {
                        Log.d("TlenCallHistory", "Telecom rejected incoming registration (${error.code})")
                        // Dropping the entry turns later active and finish calls for this id into
                        // no-ops.
                        entries.remove(call.id)
                    }
                }, controls, events)
            } catch (error: RuntimeException) {
                Log.d("TlenCallHistory", "Telecom registration unavailable (${error.javaClass.simpleName})")
                entries.remove(call.id)
            }
        }

        fun active(id: String) { entries[id]?.let { it.active = true; applyActive(it) } }
        private fun applyActive(entry: Entry) {
            val control = entry.control ?: return
            // markedActive ensures answer is sent once, even if active and update both reach
            // this point. The call is incoming and ringing, so Telecom takes answer, not setActive.
            if (entry.active && !entry.markedActive) {
                entry.markedActive = true
                control.answer(CallAttributes.AUDIO_CALL, direct, ignoredResult())
            }
        }

        fun finish(id: String, outcome: String) { entries[id]?.let { it.outcome = outcome; applyEnd(id, it) } }
        private fun update(context: Context, id: String) {
            val entry = entries[id] ?: return
            applyActive(entry)
            // When replaying after registration, the disconnect result is delivered on the main
            // executor. Direct finish calls use the inline executor.
            applyEnd(id, entry, context.mainExecutor)
        }

        private fun applyEnd(id: String, entry: Entry, executor: Executor = direct) {
            val control = entry.control ?: return
            val outcome = entry.outcome ?: return
            // The entry is removed before disconnecting, so a second finish or the resulting
            // onDisconnect cannot issue another disconnect.
            entries.remove(id)
            // Unrecognised outcomes, including the timeout's "unknown", are logged as a local
            // disconnect.
            val code = when (outcome) {
                "completed" -> DisconnectCause.REMOTE
                "rejected" -> DisconnectCause.REJECTED
                "missed" -> DisconnectCause.MISSED
                else -> DisconnectCause.LOCAL
            }
            control.disconnect(DisconnectCause(code), executor, ignoredResult())
        }

        private fun ignoredResult() = object : OutcomeReceiver<Void, CallException> {
            override fun onResult(result: Void?) {}
            override fun onError(error: CallException) {}
        }

        /**
         * Pending state for one call. control is null until addCall succeeds. active and outcome
         * record requests made in the meantime.
         */
        private data class Entry(
            var control: CallControl? = null,
            var active: Boolean = false,
            var outcome: String? = null,
            var markedActive: Boolean = false
        )
    }
}
