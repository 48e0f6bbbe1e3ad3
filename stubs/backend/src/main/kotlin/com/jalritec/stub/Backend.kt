/*
 * Stand-in for the app's backend (not the real server). A small in-memory HTTP server on the JDK's
 * com.sun.net.httpserver with Gson, answering the routes of the app's Retrofit interfaces under
 * /api/v1/. Start it with `main(port, seed file)` or in-process with Backend.start(port, seedJson).
 */
package com.jalritec.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Executors

val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/** An error answer: HTTP status plus the JSON `message` (and `errors` for validation failures). */
class ApiError(val status: Int, message: String, val field: String? = null) : RuntimeException(message)

fun fail(status: Int, message: String, field: String? = null): Nothing = throw ApiError(status, message, field)
fun invalid(field: String, message: String): Nothing = throw ApiError(422, message, field)
fun notFound(message: String = "No encontrado."): Nothing = throw ApiError(404, message)

/** Marker for routes that answer 204 with no body (Retrofit `Unit`). */
object NoContent

/** One request as the handlers see it: path params, query, JSON body, bearer token and state. */
class Call(
    val state: State,
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    private val rawBody: ByteArray,
    private val contentType: String,
    private val authorization: String?,
    val baseUrl: String,
) {
    val body: JsonObject by lazy {
        if (contentType.startsWith("multipart/")) JsonObject()
        else runCatching { JsonParser.parseString(String(rawBody, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }
    val isMultipart get() = contentType.startsWith("multipart/")
    val uploadSize get() = rawBody.size
    /** The bytes of the (single) file part of a multipart body. */
    val uploadBytes: ByteArray get() {
        val text = String(rawBody, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n") + 4
        return rawBody.copyOfRange(start, text.indexOf("\r\n--" + contentType.substringAfter("boundary=").trim('"'), start))
    }

    fun path(name: String): String = params.getValue(name)
    fun pathLong(name: String): Long = params.getValue(name).toLongOrNull() ?: notFound()
    fun q(name: String): String? = query[name]
    fun qInt(name: String): Int? = query[name]?.toIntOrNull()
    fun page(): Int = (qInt("page") ?: 1).coerceAtLeast(1)

    fun str(name: String): String? = body.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun required(name: String, label: String = name): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: invalid(name, "El campo $label es obligatorio.")
    fun long(name: String): Long? = body.get(name)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() }
    fun int(name: String): Int? = long(name)?.toInt()
    fun double(name: String): Double? = body.get(name)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() }
    fun bool(name: String): Boolean? = body.get(name)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asBoolean }.getOrNull() }
    fun obj(name: String): JsonObject? = body.get(name)?.takeIf { it.isJsonObject }?.asJsonObject
    fun array(name: String) = body.get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    /** The signed-in account, or 401. With roles given, one of them is needed (else 403). */
    fun account(vararg roles: String): Account {
        val token = authorization?.removePrefix("Bearer")?.trim().orEmpty()
        val account = state.accountForToken(token) ?: fail(401, "Tu sesión ha caducado. Vuelve a entrar.")
        if (roles.isNotEmpty() && roles.none { it in account.roles }) fail(403, "No tienes permiso para esta acción.")
        return account
    }
    fun token(): String = authorization?.removePrefix("Bearer")?.trim().orEmpty()

    /** A page of [items] with next_page_url pointing at the same route with page+1. */
    fun <T> paged(items: List<T>, perPage: Int = 20, extra: Map<String, Any?> = emptyMap(), map: (T) -> Any?): Map<String, Any?> {
        val page = page()
        val from = ((page - 1) * perPage).coerceAtMost(items.size)
        val to = (from + perPage).coerceAtMost(items.size)
        val next = if (to < items.size) nextUrl(page + 1) else null
        return linkedMapOf<String, Any?>("data" to items.subList(from, to).map(map), "next_page_url" to next) + extra
    }

    private fun nextUrl(page: Int): String {
        val params = query.filterKeys { it != "page" } + ("page" to page.toString())
        return baseUrl + params.entries.joinToString("&", "?") { "${enc(it.key)}=${enc(it.value)}" }
    }
}

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any?)

/** Method + path pattern router; patterns use {name} segments. */
class Router {
    private val routes = mutableListOf<Route>()
    fun get(path: String, h: (Call) -> Any?) = add("GET", path, h)
    fun post(path: String, h: (Call) -> Any?) = add("POST", path, h)
    fun put(path: String, h: (Call) -> Any?) = add("PUT", path, h)
    fun patch(path: String, h: (Call) -> Any?) = add("PATCH", path, h)
    fun delete(path: String, h: (Call) -> Any?) = add("DELETE", path, h)
    private fun add(method: String, path: String, h: (Call) -> Any?) { routes += Route(method, path.trim('/').split('/'), h) }

    /** Returns the handler and path params, or null; a path that exists with another method gives 405. */
    fun match(method: String, segments: List<String>): Pair<(Call) -> Any?, Map<String, String>>? {
        var pathExists = false
        // Literal segments win over {params}: try routes with more literals first.
        for (route in routes.sortedByDescending { r -> r.parts.count { !it.startsWith("{") } }) {
            if (route.parts.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val ok = route.parts.indices.all { i ->
                val p = route.parts[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
            }
            if (!ok) continue
            pathExists = true
            if (route.method == method) return route.handler to params
        }
        if (pathExists) fail(405, "Método no permitido.")
        return null
    }
}

class Backend private constructor(val state: State, private val server: HttpServer, private val pool: java.util.concurrent.ExecutorService) {
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    fun stop() { server.stop(0); pool.shutdownNow() }

    companion object {
        /** Starts on 127.0.0.1:[port] (0 = any free port) with an optional seed given as JSON text. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, seed: String? = null): Backend {
            val state = State.fromSeed(seed)
            val router = Router().also {
                catalogRoutes(it); customerRoutes(it); driverRoutes(it); contactRoutes(it); merchantRoutes(it); adminRoutes(it)
            }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            // Daemon threads, so a test JVM that forgets stop() can still exit.
            val pool = Executors.newFixedThreadPool(8) { task -> Thread(task, "backend-stub").apply { isDaemon = true } }
            server.executor = pool
            server.createContext("/") { ex -> handle(ex, state, router) }
            server.start()
            return Backend(state, server, pool)
        }

        private fun handle(ex: HttpExchange, state: State, router: Router) {
            try {
                val rawPath = ex.requestURI.rawPath
                val segments = rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
                val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                    val k = it.substringBefore('='); val v = if ('=' in it) it.substringAfter('=') else ""
                    URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
                }
                val body = ex.requestBody.readBytes()
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
                // The update file sits beside the API root: the app strips "/api/v1/" from the base URL.
                val updates = segments.dropWhile { it == "api" || it == "v1" }
                if (updates.size == 2 && updates[0] == "android-updates") {
                    val (status, out) = synchronized(state) { state.updateFile(updates[1]) }
                    return send(ex, status, out)
                }
                // Uploaded photos are served where upload() said they would be.
                if (segments[0] == "uploads") {
                    val bytes = synchronized(state) { state.uploads[segments.joinToString("/")] } ?: fail(404, "No existe ese archivo.")
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    return ex.responseBody.use { it.write(bytes) }
                }
                if (segments.size < 3 || segments[0] != "api" || segments[1] != "v1") fail(404, "Ruta desconocida.")
                val rest = segments.drop(2)
                val (handler, params) = router.match(ex.requestMethod, rest) ?: fail(404, "Ruta desconocida.")
                val call = Call(
                    state, ex.requestMethod, params, query, body,
                    ex.requestHeaders.getFirst("Content-Type") ?: "",
                    ex.requestHeaders.getFirst("Authorization"),
                    "http://$host$rawPath",
                )
                val result = synchronized(state) { handler(call) }
                if (result === NoContent || result == Unit) sendEmpty(ex, 204) else send(ex, 200, gson.toJson(result))
            } catch (e: ApiError) {
                val out = linkedMapOf<String, Any?>("message" to e.message)
                if (e.field != null) out["errors"] = mapOf(e.field to listOf(e.message))
                send(ex, e.status, gson.toJson(out))
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, gson.toJson(mapOf("message" to "Error interno del servidor de prueba: ${e.message}")))
            } finally {
                ex.close()
            }
        }

        private fun send(ex: HttpExchange, status: Int, text: String) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", if (text.startsWith("{") || text.startsWith("[")) "application/json; charset=utf-8" else "application/octet-stream")
            ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        }

        private fun sendEmpty(ex: HttpExchange, status: Int) = ex.sendResponseHeaders(status, -1)
    }
}

/** Command line: `<port> [seed.json]`. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val seed = args.getOrNull(1)?.let { File(it).readText() }
    val backend = Backend.start(port, seed)
    println("Backend stand-in listening on ${backend.baseUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    Thread.currentThread().join()
}

/** Parses a JSON element value from a seed or body into plain Kotlin (used for free-form fields). */
fun JsonElement?.orNull(): JsonElement? = if (this == null || this is JsonNull) null else this
