package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Stand-in for the sign-in service that pinkfongid talks to (the meta-data "pid.base_url"):
 * an in-process HTTP server on a free port of this machine. Its login page is [signIn], which a
 * test or an example calls as the browser would after the user signs in; it answers with the
 * redirect. Then the token endpoint (authorization_code with PKCE, and refresh_token grants;
 * invalid_grant for a code or refresh token it does not know), userinfo and logout. Access tokens
 * are unsigned JWTs whose claims carry user_id and email. A refresh keeps the refresh token.
 */
class SignInServer : AutoCloseable {
    class User(val id: Long, val email: String)
    private class Code(val user: User, val redirectUri: String, val challenge: String?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap<String, User>()
    private val accessTokens = ConcurrentHashMap<String, User>()

    /** The token requests by grant type, and the logouts, counted as they come. */
    val tokenRequests = ConcurrentHashMap<String, AtomicInteger>()
    val logouts = AtomicInteger()

    /** The lifetime of the access tokens it issues, in seconds. */
    @Volatile var expiresIn = 3600L

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    /** The login page: [user] signs in on the authorization request [authorizationUri]. */
    fun signIn(authorizationUri: String, user: User): String {
        val query = params(URI(authorizationUri).rawQuery)
        val code = UUID.randomUUID().toString()
        val redirect = query.getValue("redirect_uri")
        codes[code] = Code(user, redirect, query["code_challenge"])
        return "$redirect?code=$code&state=${query["state"]}"
    }

    /** The user an access token it issued belongs to, for the servers that take it. */
    fun userOf(accessToken: String): Long? = accessTokens[accessToken]?.id

    /** Ends a refresh token, as a sign-out elsewhere would. */
    fun revoke(refreshToken: String) = refreshTokens.remove(refreshToken)

    init {
        server.createContext("/oauth2/v1/token/") { exchange ->
            val form = params(exchange.requestBody.reader().readText())
            val grant = form["grant_type"] ?: ""
            tokenRequests.getOrPut(grant) { AtomicInteger() }.incrementAndGet()
            val answer = when (grant) {
                "authorization_code" -> codes.remove(form["code"])
                    ?.takeIf { it.redirectUri == form["redirect_uri"] && it.challenge == form["code_verifier"]?.let(::s256) }
                    ?.let { tokens(it.user, UUID.randomUUID().toString().also { r -> refreshTokens[r] = it.user }) }
                "refresh_token" -> refreshTokens[form["refresh_token"]]?.let { tokens(it, null) }
                else -> null
            }
            respond(exchange, if (answer != null) 200 else 400, answer ?: JSONObject().put("error", "invalid_grant"))
        }
        server.createContext("/oauth2/v1/api/userinfo/") { exchange ->
            val user = accessTokens[bearer(exchange)]
            respond(exchange, if (user != null) 200 else 401, user?.let { JSONObject().put("user_id", it.id).put("email", it.email) } ?: JSONObject())
        }
        server.createContext("/oauth2/v1/logout/") { exchange ->
            val form = params(exchange.requestBody.reader().readText())
            val known = accessTokens.remove(bearer(exchange)) != null
            if (known) {
                refreshTokens.remove(form["refresh_token"])
                logouts.incrementAndGet()
            }
            respond(exchange, if (known) 200 else 401, JSONObject())
        }
        server.start()
    }

    private fun tokens(user: User, refreshToken: String?): JSONObject {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("user_id", user.id).put("email", user.email).put("jti", UUID.randomUUID().toString())
        val access = listOf("""{"alg":"none"}""", claims.toString()).joinToString(".") { encoder.encodeToString(it.toByteArray()) } + ".x"
        accessTokens[access] = user
        return JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", expiresIn)
            .also { if (refreshToken != null) it.put("refresh_token", refreshToken) }
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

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
