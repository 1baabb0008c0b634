package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the web-log server that ssweblog uploads to: an in-process HTTP server on a free
 * port of this machine. It takes SSWebLog's form posts (field "data": one JSON batch with a "log"
 * array) and keeps every batch it got, so that a test or an example can read them back.
 */
class WebLogServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The batches received, oldest first. */
    val batches: MutableList<JSONObject> = CopyOnWriteArrayList()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/app-logs"

    /** Every event of every batch, in the order received. */
    val events: List<JSONObject>
        get() = batches.flatMap { batch -> batch.getJSONArray("log").let { log -> (0 until log.length()).map { log.getJSONObject(it) } } }

    init {
        server.createContext("/app-logs") { exchange ->
            val data = exchange.requestBody.reader().readText().split("&")
                .map { it.split("=", limit = 2) }
                .firstOrNull { it.size == 2 && it[0] == "data" }
                ?.let { URLDecoder.decode(it[1], "UTF-8") }
            val batch = data?.let { runCatching { JSONObject(it) }.getOrNull() }
            if (exchange.requestMethod == "POST" && batch != null) batches += batch
            exchange.sendResponseHeaders(if (batch != null) 200 else 400, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
