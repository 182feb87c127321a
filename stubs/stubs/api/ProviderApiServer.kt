/*
 * Stand-in for the VPN provider's API: a JDK HttpServer on 127.0.0.1 at a free port, serving the
 * inventory in a folder (countries.json, protocols.json) and the location lookup, which finds the
 * caller's address in locations.json ({"address": {"country": ..., "city": ...}}) and answers 404
 * for an address it lacks. A request without the secret key header is answered 401.
 */
package stubs.api

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ProviderApiServer(private val folder: File) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        serve("/countries") { 200 to File(folder, "countries.json").readText() }
        serve("/protocols") { 200 to File(folder, "protocols.json").readText() }
        serve("/location") { exchange ->
            val address = exchange.remoteAddress.address.hostAddress
            val table = JsonParser.parseString(File(folder, "locations.json").readText()).asJsonObject
            val location = table.getAsJsonObject(address)
            if (location == null) {
                404 to JsonObject().apply { addProperty("message", "no location for $address") }.toString()
            } else {
                location.add("ip", JsonObject().apply { addProperty("client_ip", address) })
                200 to location.toString()
            }
        }
        server.start()
    }

    private fun serve(path: String, answer: (HttpExchange) -> Pair<Int, String>) {
        server.createContext(path) { exchange ->
            val (code, body) = if (exchange.requestHeaders.getFirst(SECRET_KEY_HEADER).isNullOrEmpty()) {
                401 to "{\"message\":\"secret key required\"}"
            } else {
                answer(exchange)
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    override fun close() {
        server.stop(0)
    }

    companion object {
        const val SECRET_KEY_HEADER = "X-Secret-Key"
    }
}
