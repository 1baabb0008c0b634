package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Stand-in for the push server that sspush talks to: an in-process HTTP server on a free port of
 * this machine, for SSPushConfig.sspushApiUrl. It takes the endpoint registrations
 * (POST /api/v3/endpoint/) and the click logs (POST /api/v3/plan/{plan_id}/click_log/), JSON
 * bodies both, and keeps them for a test or an example to read back. It sends no pushes.
 */
class PushServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The registrations received, oldest first. */
    val registrations: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** The click logs received, oldest first, each with the plan id of its path as "plan_id". */
    val clickLogs: MutableList<JSONObject> = CopyOnWriteArrayList()

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/api/v3/") { exchange ->
            val body = runCatching { JSONObject(exchange.requestBody.reader().readText()) }.getOrNull()
            val path = exchange.requestURI.path
            val plan = Regex("/api/v3/plan/([^/]+)/click_log/").matchEntire(path)?.groupValues?.get(1)
            val status = when {
                exchange.requestMethod != "POST" || body == null -> 400
                path == "/api/v3/endpoint/" -> 201.also { registrations += body }
                plan != null -> 201.also { clickLogs += body.put("plan_id", plan) }
                else -> 404
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
