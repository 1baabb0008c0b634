package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the membership server and the product server that membership talks to (both on
 * one in-process HTTP server on a free port of this machine, for the manifest meta-data
 * membership.server_url and membership.product_server_url).
 *
 * The product pages (interactive: GET /api/v3/products, ptv: GET /api/v2/products) come from a
 * data file; "status=live" leaves out the products that are not live, and each product gets the
 * caller's ownership (owned_item, is_subscribed, is_binding_by_current_pid, purchasable). A
 * product's "vsku", "kind" and "included_vskus" say what its purchase grants.
 *
 * Receipts (POST /api/iapreceipt/v1/register_iapreceipts/{market}/{pkg}) are checked against
 * [playPurchases], what the store reports as bought (a real server asks the store): a known
 * token gives its owned item, to the signed-in user of the Bearer token (resolved by [userOf])
 * or, signed out, to a group of receipts named by an rg_token. Then owned_items (Bearer or
 * /{rg_token}) and delete_iapreceipts (rg_token, owner_uid).
 */
class MembershipServer(
    private val userOf: (accessToken: String) -> Long? = { null },
    catalog: File = File("stubs/server/membership-products.json"),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val pages = JSONObject(catalog.readText())

    /** Purchase token to in-app id: the purchases the store knows of. */
    val playPurchases: MutableMap<String, String> = ConcurrentHashMap()

    /** The receipt registrations received, oldest first. */
    val registrations: MutableList<JSONObject> = CopyOnWriteArrayList()

    private val byUser = ConcurrentHashMap<Long, MutableMap<String, JSONObject>>()
    private val byGroup = ConcurrentHashMap<String, MutableMap<String, JSONObject>>()

    /** How long the app may trust its cached items without asking again, in seconds. */
    @Volatile var offlineSeconds = 3 * 24 * 3600L

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val query = params(exchange.requestURI.rawQuery)
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val uid = bearer?.let(userOf)
            if (bearer != null && uid == null) return@createContext respond(exchange, 401, JSONObject().put("error_msg", "unknown token"))
            when {
                path.startsWith("/api/iapreceipt/v1/register_iapreceipts/") && exchange.requestMethod == "POST" ->
                    register(exchange, path.split("/")[5], uid, JSONObject(exchange.requestBody.reader().readText()))
                path.startsWith("/api/appservice/v1/owned_items/") -> {
                    val rg = path.split("/").getOrNull(7)
                    val owned = if (rg != null) byGroup[rg] else uid?.let { byUser[it] ?: mutableMapOf() }
                    if (owned == null) respond(exchange, 401, JSONObject().put("error_msg", "no owner"))
                    else respond(exchange, 200, JSONObject().put("offline_expires_date", offlineExpires()).put("owned_items", JSONArray(active(owned))))
                }
                path.startsWith("/api/iapreceipt/v1/delete_iapreceipts/") -> {
                    var deleted = query["rg_token"]?.let { byGroup.remove(it)?.size } ?: 0
                    query["owner_uid"]?.toLong()?.let { deleted += byUser.remove(it)?.size ?: 0 }
                    respond(exchange, 200, JSONObject().put("deleted_owneditem_count", JSONObject().put("appservice.OwnedItem", deleted)))
                }
                path == "/api/v3/products" || path == "/api/v2/products" -> {
                    val owned = uid?.let { byUser[it] } ?: query["rg_token"]?.let { byGroup[it] } ?: emptyMap()
                    respond(exchange, 200, JSONObject().put("result", true)
                        .put("data", page(if (path == "/api/v3/products") "interactive" else "ptv", query["status"] == "live", owned, uid)))
                }
                else -> respond(exchange, 404, JSONObject())
            }
        }
        server.start()
    }

    private fun register(exchange: HttpExchange, market: String, uid: Long?, body: JSONObject) {
        registrations += body
        val receipts = body.getJSONObject("receipt_data").getJSONArray("receipts")
        val tokens = (0 until receipts.length()).map { receipts.getJSONObject(it) }
        val unknown = tokens.filter { playPurchases[it.getString("token")] != it.getString("iap_id") }
        val granted = (tokens - unknown.toSet()).mapNotNull { ownedItem(it, market, uid) }
        // Signed out, the receipts join the group of any receipt seen before, or start one
        val group = if (uid != null) null else byGroup.entries.firstOrNull { (_, items) ->
            items.values.any { item -> tokens.any { it.getString("token") == item.optString("origin_purchase_token") } }
        }?.key ?: UUID.randomUUID().toString()
        val owned = if (uid != null) byUser.getOrPut(uid) { ConcurrentHashMap() } else byGroup.getOrPut(group!!) { ConcurrentHashMap() }
        granted.forEach { owned[it.getString("vsku")] = it }
        val answer = JSONObject().put("result", unknown.isEmpty()).put("retryable", false)
            .put("offline_expires_date", offlineExpires())
            .put("owned_items_of_receipts", JSONArray(granted)).put("owned_items", JSONArray(active(owned)))
        if (group != null) answer.put("rg_token", group)
        if (unknown.isNotEmpty()) answer.put("error_msg", "the store knows no purchase ${unknown.joinToString { it.getString("token") }}")
        respond(exchange, 200, answer)
    }

    // The catalog product a receipt's in-app id buys, as the item it grants
    private fun ownedItem(receipt: JSONObject, market: String, uid: Long?): JSONObject? {
        val product = products().firstOrNull { it.optJSONObject("inapp")?.optString("inapp_id") == receipt.getString("iap_id") }
            ?: return null
        val now = System.currentTimeMillis() / 1000
        return JSONObject().put("vsku", product.getString("vsku")).put("kind", product.getString("kind"))
            .put("included_vskus", product.optJSONArray("included_vskus") ?: JSONArray())
            .put("begin_date", now).put("status", 0).put("available", true)
            .put("origin_market", market).put("origin_inapp_id", receipt.getString("iap_id"))
            .put("origin_purchase_token", receipt.getString("token"))
            .apply { if (product.getString("kind") == "subs") put("end_date", now + 30 * 24 * 3600) }
            .apply { if (uid != null) put("owner_uid", uid) }
    }

    private fun page(name: String, liveOnly: Boolean, owned: Map<String, JSONObject>, uid: Long?): JSONObject {
        val page = JSONObject(pages.getJSONObject(name).toString())
        val products = page.getJSONArray("products")
        val inForce = active(owned)
        val shown = JSONArray()
        for (i in 0 until products.length()) {
            val product = products.getJSONObject(i)
            if (liveOnly && product.optString("status") != "live") continue
            val item = owned[product.getString("vsku")]?.takeIf { it in inForce }
            product.put("is_subscribed", item != null).put("purchasable", item == null)
                .put("is_binding_by_current_pid", item != null && uid != null && item.optLong("owner_uid", -1) == uid)
                .put("has_owner_uid", item?.has("owner_uid") == true)
            if (item != null) product.put("owned_item", item)
                .put("purchase_status", if (product.getString("kind") == "subs") "already_subscribed" else "already_purchased")
            shown.put(product)
        }
        return page.put("products", shown)
    }

    private fun products() = listOf("interactive", "ptv").flatMap { name ->
        val products = pages.getJSONObject(name).getJSONArray("products")
        (0 until products.length()).map { products.getJSONObject(it) }
    }

    // Items still in force: non-consumables always, subscriptions until their end date
    private fun active(owned: Map<String, JSONObject>): List<JSONObject> {
        val now = System.currentTimeMillis() / 1000
        return owned.values.filter { it.getString("kind") != "subs" || it.optLong("end_date") >= now }
    }

    private fun offlineExpires() = System.currentTimeMillis() / 1000 + offlineSeconds

    private fun params(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
