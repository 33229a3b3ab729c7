// Stand-in for the SDK's server, in-process on the given port (0: any). It prints and keeps each
// request, and answers from it: a tracking link's `deeplink` parameter, else its path under
// `{app}://`; the install referrer's `utm_*` parameters as attribution, with a token; else `{}`.
package co.ab180.airbridge.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ServerStub(port: Int = 0) {
    class Request(val path: String, val authorization: String?, val body: JsonObject, val answer: JsonObject)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val requests = CopyOnWriteArrayList<Request>()

    val url: String get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.bufferedReader().use { it.readText() }
        println("server got ${exchange.requestMethod} $path $text")
        val body = JsonParser.parseString(text).asJsonObject
        val answer = JsonObject()
        val app = path.split('/').getOrNull(2)
        if (path.endsWith("/links/transform")) {
            val link = URI(body["trackingLink"].asString)
            answer.addProperty("deeplink", query(link.rawQuery)["deeplink"] ?: "$app://${link.path.removePrefix("/")}")
        } else if (path.endsWith("/attribution")) {
            val referrer = body["installReferrer"]?.asString
            val attribution = JsonObject()
            query(referrer).filterKeys { it.startsWith("utm_") }
                .forEach { (key, value) -> attribution.addProperty(key.removePrefix("utm_"), value) }
            answer.add("attribution", attribution)
            answer.addProperty("attributionToken", UUID.randomUUID().toString())
        }

        requests.add(Request(path, exchange.requestHeaders.getFirst("Authorization"), body, answer))
        val bytes = answer.toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun query(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
