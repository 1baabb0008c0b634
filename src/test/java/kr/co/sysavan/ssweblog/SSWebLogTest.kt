/*
 * Lets the startup initializer set SSWebLog up with the stub server's url from manifest metadata.
 * It checks the first batch (ubid and start_app, with the SSUDID, cms id and os) and that sent
 * rows are deleted. It also checks that 45 events all arrive in batches of at most 20. Coming back
 * within ten minutes is expected to log neither start_app nor ubid again.
 */
package kr.co.sysavan.ssweblog

import android.app.Activity
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.connectValidatedNetwork
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.WebLogServer

@RunWith(RobolectricTestRunner::class)
class SSWebLogTest {
    companion object {
        val server = WebLogServer()

        @BeforeClass @JvmStatic
        fun pointAtServer() = HostApplication.metaData.putString("ssweblog.api_url", server.url)

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private fun names() = server.events.map { it.getString("event") }

    @Test
    fun startsWithTheAppAndUploadsEventsInBatches() = runBlocking {
        // The startup initializer read ssweblog.api_url; manual initialization is refused.
        assertTrue(runCatching { SSWebLog.initialize(SSShared.appctx, "http://elsewhere") }.exceptionOrNull() is IllegalStateException)

        val main = Robolectric.buildActivity(Activity::class.java).setup()
        connectValidatedNetwork()
        assertTrue(idleUntil { names() == listOf("ubid", "start_app") })
        val batch = server.batches.first()
        assertEquals(SSUDID.getSSUDIDAsync(), batch.getString("id"))
        assertEquals("sample_android_googlemarket", batch.getString("cms_id"))
        assertEquals("android", batch.getString("os"))
        assertEquals("n", server.events[1].getString("pu"))
        // Event time is text of the form yyyy-MM-dd HH:mm:ss, not a number.
        assertTrue(server.events[1].getString("time").matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))
        // Sent rows are deleted.
        assertTrue(idleUntil { runBlocking { SSWebLog.db.getAll(100).isEmpty() } })

        // Each event carries its index in n, so a lost or doubled event shows in the sorted list
        // below.
        repeat(45) { SSWebLog.logEvent("tap", "n" to it) }
        assertTrue(idleUntil { names().count { it == "tap" } >= 45 })
        // A short extra wait lets any further upload arrive, so duplicates would show.
        Thread.sleep(300)
        assertEquals((0 until 45).toList(), server.events.filter { it.getString("event") == "tap" }.map { it.getInt("n") }.sorted())
        // 45 events at no more than 20 a batch take at least three batches.
        assertTrue(server.batches.all { it.getJSONArray("log").length() <= 20 })
        assertTrue(SSWebLog.db.getAll(100).isEmpty())

        // Back in the foreground within ten minutes: no second start_app, and ubid never again.
        main.pause().stop()
        // One second away is well within the ten minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.start().resume()
        SSWebLog.logEvent("marker")
        assertTrue(idleUntil { "marker" in names() })
        assertEquals(1, names().count { it == "start_app" })
        assertEquals(1, names().count { it == "ubid" })
    }
}
