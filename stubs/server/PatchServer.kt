package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the patch server that sspatcher reads: serves the files of [root] (version config,
 * list data, patch files, popup images) over HTTPS on a free port of this machine. Its certificate
 * (localhost.p12 beside this file, for localhost and 127.0.0.1) is in localhost-trust.p12, which
 * the test run trusts (see the pom's surefire argLine). With Robolectric's Conscrypt installed this
 * JDK server's handshakes fail, so a test that uses it turns Conscrypt off (@ConscryptMode).
 */
class PatchServer(val root: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The paths asked for, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val url: String get() = "https://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        val password = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/server/localhost.p12").inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trimStart('/')
            requests += path
            val file = File(root, path)
            if (exchange.requestMethod == "GET" && file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
