/*
 * Builds the app's map screens on a WebView that renders an HTML page assembled in memory from the
 * bundled Leaflet CSS and script plus generated setup code. DeliveryMap and DriverRouteMap both
 * load one fixed virtual URL. Their shouldInterceptRequest serves mapDocument's HTML for that URL,
 * lets HTTPS requests to the tile host through to the network, and answers every other request
 * with an empty body. The picker talks to the page only through functions the page puts on window
 * (selection, recenter, retryTiles), so the page script must have run before Kotlin calls them.
 * MapDirections instead hands a point to an external map app through a geo URI.
 */
package com.jalritec.app

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalritec.app.data.Point
import org.json.JSONObject

/**
 * Virtual address that never reaches the network: shouldInterceptRequest matches this exact string
 * for the main frame and returns the generated HTML, and onPageFinished compares against it too,
 * so the trailing slash must stay identical in all three places.
 */
private const val PICKER_URL = "https://appassets.androidplatform.net/picker/"

/** Handler for delivery map requests; does nothing unless provided. */
val LocalDeliveryMap: ProvidableCompositionLocal<(DeliveryMapRequest) -> Unit> =
    staticCompositionLocalOf { {} }

/** Opens coordinates in the user's map app. */
@Composable
fun MapDirections(point: Point, label: String = "Abrir punto de entrega en el mapa") {
    val link = LocalUriHandler.current
    // Reassigned on every click, so it turns true when opening fails and back to false after a
    // later click succeeds.
    var unavailable by remember { mutableStateOf(false) }
    // Remembered against link and point, so a new click lambda is built only when either changes.
    val open = remember(link, point) {
            {
                unavailable = runCatching {
                    // The coordinates go in both as the location and as the q query. If openUri
                    // throws, for example because no app handles geo URIs, runCatching records the
                    // failure instead of crashing.
                    link.openUri("geo:${point.lat},${point.lon}?q=${point.lat},${point.lon}")
                }.isFailure
            }
        }
    TextButton(onClick = open) { Text(label) }
    if (unavailable) Text("No hay una app de mapas disponible.")
}

/**
 * Full-screen WebView powered only by app-bundled Leaflet files; the only network traffic
 * allowed is the HTTPS OpenStreetMap tile host.
 */
@Composable
fun DeliveryMap(initial: Point?, onClose: () -> Unit, selected: (Double, Double) -> Unit) {
    val context = LocalContext.current
    val link = LocalUriHandler.current
    val base = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
    // Rebuilt only when initial changes; both assets are read synchronously during composition
    // each time.
    val html = remember(initial) {
        mapDocument(
            point = initial,
            tiles = base,
            css = context.assets.open("picker/leaflet.css").bufferedReader().use { it.readText() },
            script = context.assets.open("picker/leaflet.js").bufferedReader().use { it.readText() },
        )
    }
    // Set inside the factory, so it stays null until the view exists; the buttons use safe calls
    // for that reason.
    var web by remember { mutableStateOf<WebView?>(null) }
    // Becomes true only after the page confirms window.selection is a function; it gates the pin
    // overlay, the confirm button and which retry path runs.
    var ready by remember { mutableStateOf(false) }
    // A non-null message is shown under the buttons, hides the spinner and reveals the retry
    // button.
    var error by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Punto exacto de entrega", style = MaterialTheme.typography.titleLarge)
            Text(
                "Mueve el mapa y acerca el pin hasta la entrada.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // weight(1f) gives the map all the height left between the header texts and the
            // controls below.
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) {
                AndroidView(
                    factory = { ctx ->
                        val view = WebView(ctx)
                        view.settings.javaScriptEnabled = true
                        view.settings.useWideViewPort = true
                        view.settings.allowFileAccess = false
                        view.settings.allowContentAccess = false
                        view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        view.settings.userAgentString += " JalriTecAndroid/0.1 (map picker)"
                        val tileHost = Uri.parse(base).host
                        view.webViewClient = object : WebViewClient() {
                            // onPageFinished can fire for other URLs, so only the picker page is
                            // checked. evaluateJavascript returns the JSON form of the boolean,
                            // which is why the result is compared with the string "true".
                            override fun onPageFinished(view: WebView, url: String) {
                                if (url == PICKER_URL) view.evaluateJavascript(
                                    "typeof window.selection === 'function'",
                                ) { result ->
                                    ready = result == "true"
                                    // With ready false, the retry button later reloads the whole
                                    // page instead of only redrawing tiles.
                                    if (!ready) error = "No se pudo iniciar el mapa. Pulsa Reintentar."
                                }
                            }
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                if (request.isForMainFrame && request.url.host == "www.openstreetmap.org")
                                    runCatching { link.openUri(request.url.toString()) }
                                return true
                            }
                            override fun shouldInterceptRequest(
                                view: WebView,
                                request: WebResourceRequest,
                            ): WebResourceResponse? {
                                val url = request.url
                                return when {
                                    request.isForMainFrame && url.toString() == PICKER_URL ->
                                        WebResourceResponse(
                                            "text/html", "UTF-8",
                                            html.byteInputStream(Charsets.UTF_8),
                                        )
                                    // tileHost comes from parsing the tile template, giving
                                    // "tile.openstreetmap.org", so the allowed host follows base
                                    // if it changes.
                                    url.scheme == "https" && url.host == tileHost -> null
                                    else -> WebResourceResponse("text/plain", "UTF-8", null)
                                }
                            }
                        }
                        view.loadUrl(PICKER_URL)
                        web = view
                        view
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view -> view.stopLoading(); view.destroy() },
                )
                if (!ready && error == null) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                }
                // The pin is drawn in Compose at the view center, not as a Leaflet marker. A
                // centered 35dp box spans 17.5dp above and below center, so shifting it up 17dp
                // puts its bottom tip about 0.5dp below the point selection() reads.
                if (ready) Canvas(Modifier.align(Alignment.Center).offset(y = (-17).dp).size(30.dp, 35.dp)) {
                    val c = size.width / 2
                    // The path starts at the bottom tip, curves up the left side to 40% height,
                    // arcs over the top with control points 13% above the box, and comes down the
                    // right side back to the tip.
                    val droplet = Path().apply {
                        moveTo(c, size.height)
                        cubicTo(size.width * 0.30f, size.height * 0.72f, 0f, size.height * 0.63f, 0f, size.height * 0.4f)
                        cubicTo(0f, -size.height * 0.13f, size.width, -size.height * 0.13f, size.width, size.height * 0.4f)
                        cubicTo(size.width, size.height * 0.63f, size.width * 0.70f, size.height * 0.72f, c, size.height)
                        close()
                    }
                    drawPath(droplet, Mamey)
                    // The white dot sits at 37% height with radius 15% of the width, which is
                    // 4.5dp for the 30dp width.
                    drawCircle(Color.White, radius = size.width * 0.15f, center = Offset(c, size.height * 0.37f))
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                DeviceCoordinates({ lat, lon ->
                    error = null
                    // The window.recenter && guard keeps the call harmless if the page never
                    // defined it; recenter jumps to zoom 17.
                    web?.evaluateJavascript("window.recenter && window.recenter($lat,$lon)", null)
                }, { error = it })
                TextButton(onClick = onClose) { buttonLabelClose() }
            }
            error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            // When the page is ready, only the tile layer is redrawn. Otherwise the whole page
            // reloads, which repeats interception and the onPageFinished check.
            if (error != null) TextButton(onClick = {
                error = null
                if (ready) web?.evaluateJavascript("window.retryTiles()", null) else web?.reload()
            }) { buttonLabelRetry() }
            // The callback receives the result as JSON text. When selection is missing the page
            // returns null, JSONObject("null") throws, and value becomes null.
            Button(onClick = {
                web?.evaluateJavascript("window.selection ? window.selection() : null") { raw ->
                    val value = runCatching { JSONObject(raw) }.getOrNull()
                    when {
                        value == null -> error = "Espera a que cargue el mapa."
                        // optInt gives 0 for a missing zoom, so that also fails. A map opened
                        // without an initial point starts at zoom 8 and must be zoomed in, while
                        // one with a point starts at 16 and passes.
                        value.optInt("zoom") < 15 -> error = "Acerca el mapa con el botón +."
                        // visible is false unless a fully loaded tile covers the map's center, so
                        // a blank or offline map cannot be confirmed.
                        !value.optBoolean("visible") -> error = "El mapa todavía no está visible. Revisa tu conexión."
                        else -> {
                            val lat = value.optDouble("lat")
                            val lon = value.optDouble("lon")
                            // optDouble gives NaN for a missing key, and NaN fails both range
                            // checks, so nothing is selected and no error is shown.
                            if (lat in -90.0..90.0 && lon in -180.0..180.0) selected(lat, lon)
                        }
                    }
                }
            }, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = ready,
                colors = ButtonDefaults.buttonColors(Mamey, OnMamey)) { buttonLabelSubmit() }
        }
    }
}

/** Renders the pickup and delivery stops with the app-bundled Leaflet library. */
@Composable
fun DriverRouteMap(pickup: Point?, destination: Point, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val link = LocalUriHandler.current
    val base = "https://tile.openstreetmap.org/{z}/{x}/{y}.png"
    // Centered on the destination; the stop markers are added because showStops is true.
    val html = remember(pickup, destination) {
        mapDocument(
            point = destination,
            tiles = base,
            css = context.assets.open("picker/leaflet.css").bufferedReader().use { it.readText() },
            script = context.assets.open("picker/leaflet.js").bufferedReader().use { it.readText() },
            pickup = pickup,
            showStops = true,
        )
    }
    // The factory runs only once per view, so keying on html makes a new AndroidView and WebView
    // when the stops change; onRelease destroys the old one.
    key(html) {
        AndroidView(
            factory = { ctx -> WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.userAgentString += " JalriTecAndroid/0.1 (delivery map)"
                val tileHost = Uri.parse(base).host
                webViewClient = object : WebViewClient() {
                    // Same navigation policy as the picker: stay on the page and open only
                    // OpenStreetMap links externally.
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        if (request.isForMainFrame && request.url.host == "www.openstreetmap.org") {
                            runCatching { link.openUri(request.url.toString()) }
                        }
                        return true
                    }
                    // Same filter as the picker: page from memory, HTTPS tiles from the network,
                    // everything else empty.
                    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                        val url = request.url
                        return when {
                            request.isForMainFrame && url.toString() == PICKER_URL -> WebResourceResponse(
                                "text/html", "UTF-8", html.byteInputStream(Charsets.UTF_8),
                            )
                            url.scheme == "https" && url.host == tileHost -> null
                            else -> WebResourceResponse("text/plain", "UTF-8", null)
                        }
                    }
                }
                loadUrl(PICKER_URL)
            } },
            modifier = modifier,
            onRelease = { view -> view.stopLoading(); view.destroy() },
        )
    }
}

private fun mapDocument(
    point: Point?,
    tiles: String,
    css: String,
    script: String,
    pickup: Point? = null,
    showStops: Boolean = false,
): String {
    // Without a point, the map falls back to these fixed coordinates at zoom 8; with a point, it
    // opens at zoom 16.
    val latitude = point?.lat ?: 18.8
    val longitude = point?.lon ?: -70.4
    val zoom = if (point == null) 8 else 16
    // quote turns the template into a double-quoted JavaScript string literal, so the {z}/{x}/{y}
    // placeholders reach Leaflet unchanged.
    val quotedTiles = JSONObject.quote(tiles)
    // Stop markers are emitted only when showStops is set: a green "Entrega" marker at the main
    // point and, when pickup exists, an orange "Compra" marker. fitBounds then replaces the
    // initial view to show both, capped at zoom 16.
    val stops = if (!showStops) "" else """
        const stop = (lat, lon, color, label) => L.circleMarker([lat, lon],
            {radius: 12, color: '#fff', weight: 3, fillColor: color, fillOpacity: 1})
            .addTo(map).bindTooltip(label, {permanent: true, direction:'top', offset:[0,-11]});
        stop($latitude, $longitude, '#008a35', 'Entrega');
        ${
            pickup?.let { pickupPoint ->
                """
        stop(${pickupPoint.lat}, ${pickupPoint.lon}, '#ff6500', 'Compra');
        map.fitBounds([[$latitude,$longitude],[${pickupPoint.lat},${pickupPoint.lon}]], {padding:[35,40],maxZoom:16});
        """.trimIndent()
            }.orEmpty()
        }
        """.trimIndent()
    // The status box shows the loading text until the first tile loads. A tile error shows the
    // offline message only if no tile has ever loaded. A tap pans the map so the tapped spot moves
    // under the Compose pin. selection() wraps the center into normal longitude range and counts
    // only loaded tiles about 256px wide that cover the container center, so tiles drawn at
    // another scale do not count.
    return """
        <!doctype html><html lang="es"><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
        <style>$css
        html,body{margin:0;width:100%;height:100%}
        #map{position:fixed;inset:0;background:#ecebe5}
        #status{position:absolute;top:9px;left:48px;right:9px;z-index:800;padding:7px;background:white;
        color:#172438;border-radius:6px;font:14px system-ui;pointer-events:none} #status:empty{display:none}
        </style>
        <div id="map"></div><div id="status" role="status">Cargando mapa…</div>
        <script>$script</script>
        <script>
        const map = L.map('map',{worldCopyJump:true}).setView([$latitude,$longitude],$zoom);
        const notice = document.getElementById('status');
        const attribution = '© <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a> colaboradores';
        const layer = L.tileLayer($quotedTiles, {maxZoom:19,attribution:attribution,keepBuffer:1});
        layer.on('tileload', () => { notice.textContent=''; });
        layer.on('tileerror', () => {
            if (!document.querySelector('.leaflet-tile-loaded')) notice.textContent='El mapa necesita conexión.';
        });
        layer.addTo(map);
        $stops
        map.on('click', (e) => map.panTo(e.latlng));
        window.recenter = (lat,lon) => map.setView([lat,lon],17);
        window.retryTiles = () => { notice.textContent='Cargando mapa…'; layer.redraw(); };
        window.selection = () => {
            const p = map.getCenter().wrap();
            const bounds = map.getContainer().getBoundingClientRect();
            const x = bounds.left + bounds.width / 2, y = bounds.top + bounds.height / 2;
            const visible = Array.from(document.querySelectorAll('.leaflet-tile-loaded')).some(tile => {
                const rect = tile.getBoundingClientRect();
                return Math.abs(rect.width - 256) < 2 && rect.left <= x && rect.right >= x &&
                    rect.top <= y && rect.bottom >= y;
            });
            return {lat:p.lat, lon:p.lng, zoom:map.getZoom(), visible:visible};
        };
        </script></html>
    """.trimIndent()
}

@Composable
private fun buttonLabelClose() { Text("Cerrar") }

@Composable
private fun buttonLabelRetry() { Text("Reintentar") }

@Composable
private fun buttonLabelSubmit() { Text("Usar este punto") }
