/*
 * Checks the sscore ktx extensions. The OkHttp call helpers are tested against a local HTTP
 * server, and the JSON put/putOpt/forEach helpers against literal JSON. URI launching is tested
 * against Robolectric's package manager, along with the version name read as a double and the
 * click listener that ignores repeats within a second. The instrumentedPackages setting puts the
 * sscore package among the classes Robolectric instruments.
 */
package kr.co.sysavan.sscore

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.ktx.await
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.forEach
import kr.co.sysavan.sscore.ktx.getAppVersionAsDouble
import kr.co.sysavan.sscore.ktx.isLaunchable
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sscore.ktx.newCallGet
import kr.co.sysavan.sscore.ktx.newCallPostWithJsonBody
import kr.co.sysavan.sscore.ktx.put
import kr.co.sysavan.sscore.ktx.putOpt
import kr.co.sysavan.sscore.ktx.setOnSafeClickListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class SSKtxTest {
    @Test
    fun httpCallsResumeWithTheResponseOrFailOnAnErrorStatus() = runBlocking {
        val bodies = mutableListOf<String>()
        // Port 0 takes any free port. The handler records each request's content type and body,
        // answers /fail with 500 and every other path with 200, and always sends a 2-byte "ok"
        // body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                bodies += ex.requestHeaders.getFirst("Content-Type") + " " + ex.requestBody.reader().readText()
                val status = if (ex.requestURI.path == "/fail") 500 else 200
                // The length 2 matches the two bytes of "ok" written next.
                ex.sendResponseHeaders(status, 2)
                ex.responseBody.use { it.write("ok".toByteArray()) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val client = SSShared.okhttp3Client
            // The JSON post helper sends the body with the content type "application/json;
            // charset=utf-8".
            assertEquals("ok", client.newCallPostWithJsonBody("$base/post", """{"a":1}""").awaitSuccessfulOnly().body!!.string())
            assertEquals("application/json; charset=utf-8 {\"a\":1}", bodies.single())
            // await resumes with the response even on a 500; use closes it.
            assertEquals(500, client.newCallGet("$base/fail").await().use { it.code })
            // awaitSuccessfulOnly throws an IOException whose message names the status.
            val error = runCatching { client.newCallGet("$base/fail").awaitSuccessfulOnly() }.exceptionOrNull()
            assertTrue(error is IOException && error.message!!.contains("500"))
            // The failed call's body was closed, so its connection is free again
            assertEquals(client.connectionPool.connectionCount(), client.connectionPool.idleConnectionCount())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun jsonHelpers() {
        // putOpt leaves out the pair whose value is null, so "c" is absent from the output.
        val json = JSONObject().put("a" to 1, "b" to "x").putOpt("c" to null, "d" to true)
        assertEquals("""{"a":1,"b":"x","d":true}""", json.toString())
        val items = mutableListOf<Int>()
        // forEach<Int> hands each array element to the block as an Int.
        JSONArray("[1,2,3]").forEach<Int> { items += it }
        assertEquals(listOf(1, 2, 3), items)
    }

    @Test
    fun urisLaunchOnlyWhereAnAppHandlesThem() {
        val app = SSShared.appctx
        val uri = Uri.parse("otherapp://open")
        // No app resolves the URI yet, so it is not launchable.
        assertFalse(uri.isLaunchable())
        // Registers an activity of com.other for ACTION_VIEW on this URI.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, uri), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.other"; name = "Main" }
        })
        assertTrue(uri.isLaunchable())
        assertTrue(uri.isLaunchable("com.other"))
        // With a package named, only that package's handler counts.
        assertFalse(uri.isLaunchable("com.third"))

        // Launching with a package sets it on the intent and adds NEW_TASK and CLEAR_TOP.
        assertTrue(uri.launch("com.other", addClearTopSingleTop = true))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.other", started.`package`)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // No launch intent for a package that is not installed.
        assertFalse(Uri.EMPTY.launch("com.missing"))
    }

    @Test
    fun versionNameReadsAsADouble() {
        val app = SSShared.appctx
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.3"
        // "1.2.3" reads as 1.23.
        assertEquals(1.23, app.getAppVersionAsDouble(), 1e-9)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "beta"
        // A name that is not a number gives the default passed in.
        assertEquals(-1.0, app.getAppVersionAsDouble(-1.0), 1e-9)
    }

    @Test
    fun safeClicksIgnoreRepeatsWithinASecond() {
        SystemClock.setCurrentTimeMillis(10_000)
        var clicks = 0
        val view = View(SSShared.appctx).apply { setOnSafeClickListener { clicks++ } }
        view.performClick()
        // A second click at the same clock time is ignored.
        view.performClick()
        SystemClock.setCurrentTimeMillis(11_001)
        view.performClick()
        // 11,001 ms is 1001 ms after the first click, so the third click counts, giving 2.
        assertEquals(2, clicks)
    }
}
