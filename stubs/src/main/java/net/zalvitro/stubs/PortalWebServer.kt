// The base of the portal stand-ins (OvzNet, PIGAN, JCyL), which can't be reached here: a small local web
// server on this machine with cookie sessions and urlencoded forms.
package net.zalvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.serialization.json.Json

/** What a page answers. */
class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

/** An HTML page; [charset] is declared in the header, as the portals do. */
fun html(body: String, charset: Charset = Charsets.UTF_8) =
    Reply(200, "text/html; charset=${charset.name()}", "<!DOCTYPE html><html><body>$body</body></html>".toByteArray(charset))

/** A redirect to [location]. */
fun redirect(location: String) = Reply(303, "text/plain", ByteArray(0), mapOf("Location" to location))

/** A request: its query and form [params], and its [session], once logged in. */
class PortalRequest(val method: String, val path: String, val params: Map<String, String>, val session: MutableMap<String, String>?)

internal val standInJson = Json { ignoreUnknownKeys = true }

/** Reads the data file [resource] on the class path. */
internal inline fun <reified T> loadData(resource: String): T =
    standInJson.decodeFromString(PortalWebServer::class.java.getResource(resource)!!.readText())

/** A local web server that answers every path through [route], keeping one session per cookie. */
abstract class PortalWebServer(port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = mutableMapOf<String, MutableMap<String, String>>()

    /** The base URL the portal is reached at. */
    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** The page at [PortalRequest.path]. */
    protected abstract fun route(request: PortalRequest): Reply

    /** Opens a session with [values] and redirects to [location] with its cookie. */
    protected fun login(values: Map<String, String>, location: String): Reply {
        val id = UUID.randomUUID().toString()
        synchronized(sessions) { sessions[id] = values.toMutableMap() }
        return Reply(303, "text/plain", ByteArray(0), mapOf("Location" to location, "Set-Cookie" to "SID=$id; Path=/"))
    }

    /** Ends the session of [request]. */
    protected fun logout(request: PortalRequest) = synchronized(sessions) { sessions.values.remove(request.session) }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val params = (listOf(exchange.requestURI.rawQuery.orEmpty(), body).joinToString("&")).split("&")
            .filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2).map { part -> URLDecoder.decode(part, Charsets.UTF_8) }
                key to value
            }
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("SID=") }?.removePrefix("SID=")
        val session = synchronized(sessions) { sessions[cookie] }
        val reply = try {
            route(PortalRequest(exchange.requestMethod, exchange.requestURI.path, params, session))
        } catch (e: NoSuchElementException) {
            Reply(404, "text/plain", "not found".toByteArray())
        }
        reply.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }
}
