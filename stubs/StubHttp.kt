// Shared plumbing for the HTTP stand-ins (BackendStub, IdentityStub, ViaCepStub): a JDK HttpServer bound to
// 127.0.0.1 and served by daemon threads, request/reply types and a small JSON builder.
package com.draravex.gestor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Thrown by a handler to answer with [code] and, when [message] is given, {"error": message}. */
internal class HttpError(val code: Int, message: String? = null) : Exception(message)

/**
 * Serves each request on a daemon thread through a single root context: the exchange is wrapped in
 * a Call, handed to the handler, and its Reply written back as JSON with an optional Location
 * header. A thrown HttpError sets the status, IllegalArgumentException gives 400 and any other
 * exception 500. port throws until start() has run.
 */
internal class Call(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.rawPath
    val query: Map<String, String> = form(ex.requestURI.rawQuery)
    val body: String = ex.requestBody.readBytes().decodeToString()
    private val headers = ex.requestHeaders
    fun header(name: String): String? = headers.getFirst(name)
}

internal class Reply(val code: Int, val body: JsonElement? = null, val location: String? = null)

/** Decodes a query string or an application/x-www-form-urlencoded body. */
internal fun form(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
    }

internal fun jsonOf(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) -> k to el(v) })

/** Kotlin value to JSON; anything else (String, Instant) becomes its toString(). */
internal fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to el(x) })
    is Iterable<*> -> JsonArray(v.map(::el))
    else -> JsonPrimitive(v.toString())
}

internal class StubServer(private val handle: (Call) -> Reply) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    val port: Int get() = checkNotNull(server) { "not started" }.address.port

    fun start(port: Int) {
        val pool = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.executor = pool
        server.createContext("/") { ex ->
            val reply = try {
                handle(Call(ex))
            } catch (e: HttpError) {
                Reply(e.code, e.message?.let { jsonOf("error" to it) })
            } catch (e: IllegalArgumentException) { // includes malformed or incomplete JSON bodies
                Reply(400, jsonOf("error" to (e.message ?: "bad request")))
            } catch (e: Exception) {
                Reply(500, jsonOf("error" to e.toString()))
            }
            val bytes = reply.body?.toString()?.toByteArray()
            reply.location?.let { ex.responseHeaders.add("Location", it) }
            if (bytes != null) ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
            bytes?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        this.server = server
        this.pool = pool
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }
}
