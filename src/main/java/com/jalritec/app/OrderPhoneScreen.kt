/*
 * Shows a full-screen voice call for an order and plays its ringing sounds. OrderPhoneScreen works
 * out whether the call is incoming or outgoing from the call's status and who placed it. It passes
 * those flags to PhoneTones, which plays a ringtone or ringback only while the screen is resumed
 * and not busy. All call state arrives as parameters and the buttons only invoke the given
 * callbacks, so the caller must recompose with new values for anything to change; the only state
 * kept here is the elapsed-seconds counter.
 */
package com.jalritec.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.jalritec.app.data.OrderVoiceCall
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun OrderPhoneScreen(
    call: OrderVoiceCall,
    peer: String,
    order: String,
    status: String,
    muted: Boolean,
    joined: Boolean,
    busy: Boolean,
    error: String?,
    answer: () -> Unit,
    finish: () -> Unit,
    toggleMute: () -> Unit,
    onRinging: suspend () -> Unit,
    media: @Composable () -> Unit
) {
    // A call is incoming while its status is exactly "ringing" and this side did not place it, and
    // outgoing when this side did. Any other status is neither, so the rest of the screen treats
    // it as an active call.
    val incoming = call.status == "ringing" && !call.mine
    val outgoing = call.status == "ringing" && call.mine
    PhoneTones(call.id, incoming && !busy, outgoing && !busy, onRinging)
    // Connected depends on an exact match against the status text, not on call.status. Any other
    // wording, including blank, keeps the timer hidden and stopped.
    val connected = status == "Llamada conectada"
    // The counter is keyed on call.id, so a new call starts at zero. It is not reset when
    // connected turns false, so a reconnect on the same call resumes from the old total.
    var seconds by remember(call.id) { mutableIntStateOf(0) }
    // The effect restarts when connected or the call changes, which cancels the previous loop so
    // two counters never run at once. When connected is false, the loop never runs and the effect
    // ends immediately.
    LaunchedEffect(connected, call.id) {
        while (connected) {
            delay(1_000)
            seconds++
        }
    }
    Column(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF17253C), Color(0xFF080E18)))
        ).systemBarsPadding().padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("JalriTec · Llamada por internet", color = Color(0xFFC9D6E9), style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.weight(1f))
        Surface(
            shape = CircleShape,
            color = Color(0xFF273A57),
            contentColor = Color(0xFFFFAE74)
        ) {
            Icon(
                Icons.Filled.AccountCircle,
                contentDescription = null,
                modifier = Modifier.padding(16.dp)
            )
        }
        Spacer(Modifier.height(22.dp))
        Text(
            peer,
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        // Only the first eight characters of the order id are shown. For example, "a1b2c3d4-9f"
        // becomes "Pedido #A1B2C3D4".
        Text("Pedido #${order.take(8).uppercase()}", color = Color(0xFFC9D6E9))
        Spacer(Modifier.height(12.dp))
        // Checks run in order: incoming first, then outgoing, split on whether ringing was
        // acknowledged, then a placeholder for a blank status, and otherwise the raw status text.
        val heading = when {
            incoming -> "Llamada entrante"
            outgoing && call.ringingAcknowledged -> "Sonando…"
            outgoing -> "Buscando al contacto…"
            status.isBlank() -> "Conectando audio…"
            else -> status
        }
        Text(heading, color = Color.White, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (connected) {
            // Splits seconds into minutes and seconds, e.g. 125 gives "02:05". Past 99 minutes the
            // minutes field just widens, e.g. 6000 gives "100:00".
            Text(
                "%02d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60),
                color = Color(0xFFC9D6E9)
            )
        }
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(top = 10.dp),
                color = Color(0xFFFFB4AB),
                textAlign = TextAlign.Center
            )
        }
        media()
        Spacer(Modifier.weight(1f))
        // The mute toggle appears only once this side has joined and the call is no longer ringing
        // in either direction.
        if (joined && !incoming && !outgoing) {
            OutlinedButton(
                onClick = toggleMute,
                enabled = !busy,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
            ) {
                Text(if (muted) "Activar micrófono" else "Silenciar micrófono")
            }
            Spacer(Modifier.height(18.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(34.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The red button is always present. Its label changes for an incoming call, but both
            // labels call the same finish callback.
            PhoneAction(
                label = if (incoming) "Rechazar" else "Colgar",
                color = Color(0xFFB72237),
                enabled = !busy,
                action = finish
            )
            if (incoming) {
                PhoneAction(
                    label = "Contestar",
                    color = Color(0xFF167B48),
                    enabled = !busy,
                    action = answer
                )
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}
/**
 * A round filled call button with its label underneath. The label also serves as the icon's
 * content description.
 */
@Composable
private fun PhoneAction(
    label: String,
    color: Color,
    enabled: Boolean,
    action: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        FilledIconButton(
            onClick = action,
            enabled = enabled,
            modifier = Modifier.size(66.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = color,
                contentColor = Color.White
            )
        ) {
            Icon(
                Icons.Filled.Call,
                contentDescription = label,
                modifier = Modifier.size(29.dp)
            )
        }
        Text(label, color = Color.White, style = MaterialTheme.typography.labelLarge)
    }
}
/**
 * If both flags were true, the incoming ringtone would win. The caller derives them from opposite
 * values of call.mine, so at most one is set.
 */
@Composable
private fun PhoneTones(
    callId: String,
    incoming: Boolean,
    ringback: Boolean,
    onRinging: suspend () -> Unit
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Reading the latest onRinging through state lets the running effect call it without
    // restarting, since a restart would tear down and restart the tone.
    val acknowledge by rememberUpdatedState(onRinging)
    LaunchedEffect(context, lifecycle, callId, incoming, ringback) {
        // With neither flag set, nothing plays. Audio from any earlier run was already stopped by
        // that run's finally block when its keys changed.
        if (!incoming && !ringback) return@LaunchedEffect
        // The block is cancelled whenever the lifecycle drops below RESUMED and runs again on
        // resume. Each resume therefore creates a fresh ringtone or generator, and backgrounded
        // screens stay silent.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (incoming) {
                // Errors while looking up the default ringtone are swallowed. A null result
                // switches to a ToneGenerator on the ring stream at volume 80.
                val ringtone = runCatching {
                    RingtoneManager.getRingtone(
                        context,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    )
                }.getOrNull()
                val fallback = if (ringtone == null) {
                    runCatching { ToneGenerator(AudioManager.STREAM_RING, 80) }.getOrNull()
                } else {
                    null
                }
                // ping never throws. With a Ringtone it only restarts playback that has stopped;
                // with the fallback it plays a 1.5 s tone.
                fun ping() = runCatching {
                    if (ringtone == null) {
                        fallback?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_500)
                    } else if (!ringtone.isPlaying) {
                        ringtone.play()
                    }
                }
                try {
                    ringtone?.apply {
                        audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build()
                        // Looping is set only on API 28 and later. Older versions rely on the
                        // periodic ping to restart playback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            isLooping = true
                        }
                    }
                    ping()
                    // Runs after the first ping, and again on every resume because the block
                    // reruns. If it throws, the finally block still stops the audio.
                    acknowledge()
                    // Restart the tone periodically in case playback stopped on its own.
                    while (true) {
                        // With the fallback, a 1.5 s tone every 1.8 s leaves about 0.3 s of
                        // silence between rings.
                        delay(1_800)
                        ping()
                    }
                } finally {
                    // Runs on any cancellation, such as a pause, a key change or leaving
                    // composition, so the sound never outlives the effect.
                    ringtone?.stop()
                    fallback?.release()
                }
            } else {
                // Ringback plays on the music stream at volume 75. If the generator cannot be
                // created, there is no ringback until the next resume.
                val generator = runCatching {
                    ToneGenerator(AudioManager.STREAM_MUSIC, 75)
                }.getOrNull() ?: return@repeatOnLifecycle
                try {
                    while (true) {
                        // The delay counts from the start of the tone, so each 4.7 s cycle is 1.7
                        // s of tone followed by about 3 s of silence.
                        generator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_700)
                        delay(4_700)
                    }
                } finally {
                    generator.release()
                }
            }
        }
    }
}
