/*
 * The audio of an order's internet call. WebRTC runs in a hidden WebView page; VoiceBridge carries
 * its signals (offer, answer, ICE candidates) to calls/{call}/signals and its status lines back to
 * the call screen, while a loop fetches the peer's signals and hands them to the page. The caller's
 * page makes the offer. Reaching "Llamada conectada" is reported to the backend as connected.
 * WebRTC media exists on a device only; elsewhere the page never connects.
 */
package com.jalritec.app

import android.annotation.SuppressLint
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.Gson
import com.jalritec.app.data.OrderContactApi
import com.jalritec.app.data.OrderVoiceCall
import com.jalritec.app.data.RtcSignalInput
import com.jalritec.app.data.VoiceIceServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun OrderVoiceMedia(
    api: OrderContactApi,
    token: String,
    order: String,
    call: OrderVoiceCall,
    iceServers: List<VoiceIceServer>,
    muted: Boolean,
    onStatus: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val status by rememberUpdatedState(onStatus)
    val page = remember { mutableStateOf<WebView?>(null) }
    val gson = remember { Gson() }
    AndroidView({ context ->
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = object : WebChromeClient() {
                // The app already holds RECORD_AUDIO (checked before joining).
                override fun onPermissionRequest(request: PermissionRequest) =
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
            }
            // The bridge is called on the WebView's own thread; the work moves to the UI scope.
            addJavascriptInterface(VoiceBridge(
                { kind, payload ->
                    scope.launch { contactResult { api.signalOrderCall(token, order, call.id, RtcSignalInput(kind, payload)) } }
                },
                { value ->
                    scope.launch {
                        status(value)
                        if (value == "Llamada conectada") contactResult { api.connectedOrderCall(token, order, call.id) }
                    }
                },
            ), "VoiceBridge")
            loadDataWithBaseURL(
                "https://voz.jalritec.invalid/",
                VOICE_PAGE.replace("__ICE__", gson.toJson(iceServers)).replace("__CALLER__", call.mine.toString()),
                "text/html", "utf-8", null,
            )
            page.value = this
        }
    }, Modifier.size(1.dp))
    // The peer's signals, in order, each handed to the page once.
    LaunchedEffect(call.id) {
        var after = 0L
        while (true) {
            contactResult { api.callSignals(token, order, call.id, after) }.onSuccess { signals ->
                signals.forEach {
                    after = maxOf(after, it.id)
                    page.value?.evaluateJavascript("receive(${gson.toJson(it.kind)}, ${gson.toJson(it.payload)})", null)
                }
            }
            delay(700)
        }
    }
    LaunchedEffect(muted, page.value) { page.value?.evaluateJavascript("setMuted($muted)", null) }
    DisposableEffect(Unit) { onDispose { page.value?.destroy() } }
}

private const val VOICE_PAGE = """<!doctype html><html><body><audio id="peer" autoplay></audio><script>
const caller = __CALLER__;
const pc = new RTCPeerConnection({ iceServers: __ICE__ });
let local = null;
pc.onicecandidate = e => { if (e.candidate) VoiceBridge.send('candidate', JSON.stringify(e.candidate)); };
pc.ontrack = e => { document.getElementById('peer').srcObject = e.streams[0]; };
pc.onconnectionstatechange = () => {
  const s = pc.connectionState;
  if (s === 'connected') VoiceBridge.status('Llamada conectada');
  else if (s === 'disconnected') VoiceBridge.status('Reconectando audio…');
  else if (s === 'failed') VoiceBridge.status('No se pudo conectar el audio.');
};
async function start() {
  try {
    local = await navigator.mediaDevices.getUserMedia({ audio: true });
    local.getTracks().forEach(t => pc.addTrack(t, local));
    VoiceBridge.status('Conectando audio…');
    if (caller) {
      await pc.setLocalDescription(await pc.createOffer());
      VoiceBridge.send('offer', JSON.stringify(pc.localDescription));
    }
  } catch (e) { VoiceBridge.status('No se pudo usar el micrófono.'); }
}
let chain = start();
async function handle(kind, payload) {
  const data = JSON.parse(payload);
  if (kind === 'offer') {
    await pc.setRemoteDescription(data);
    await pc.setLocalDescription(await pc.createAnswer());
    VoiceBridge.send('answer', JSON.stringify(pc.localDescription));
  } else if (kind === 'answer') await pc.setRemoteDescription(data);
  else if (kind === 'candidate') await pc.addIceCandidate(data);
}
function receive(kind, payload) { chain = chain.then(() => handle(kind, payload)).catch(() => {}); }
function setMuted(m) { if (local) local.getTracks().forEach(t => t.enabled = !m); }
</script></body></html>"""
