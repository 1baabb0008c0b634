/*
 * Turns off the startup initializer through manifest metadata and initializes SSWebLog by hand
 * with its three auto logs off. It checks that logged events reach the stub server and leave the
 * local table. It checks that logTTS sends at once but drops a value of one day. Last, an event
 * logged after the server is closed is expected to stay in the table.
 */
package kr.co.sysavan.ssweblog

import android.app.Activity
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.connectValidatedNetwork
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.WebLogServer

@RunWith(RobolectricTestRunner::class)
class SSWebLogManualTest {
    companion object {
        val server = WebLogServer()

        @BeforeClass @JvmStatic
        fun initializeManually() = HostApplication.metaData.putBoolean("ssweblog.auto_initialize", false)
    }

    private fun names() = server.events.map { it.getString("event") }

    @Test
    fun appInitializesItAndWhatCouldNotBeSentIsKept() = runBlocking {
        SSWebLog.initialize(SSShared.appctx, server.url, autoLogNRUEnabled = false, autoLogStartAppEnabled = false, autoLogTTSEnabled = false)
        Robolectric.buildActivity(Activity::class.java).setup()
        connectValidatedNetwork()

        // The builder block adds sku and price to the event body.
        SSWebLog.logEvent("purchase") { put("sku", "gold"); put("price", 3) }
        assertTrue(idleUntil { "purchase" in names() })
        assertEquals("gold", server.events.single().getString("sku"))
        assertEquals(3, server.events.single().getInt("price"))
        // Sent rows are removed from SSWebLog.db; getAll(1) is enough to tell whether any is left.
        assertTrue(idleUntil { runBlocking { SSWebLog.db.getAll(1).isEmpty() } })

        // logTTS sends at once; a day or more is ignored.
        SSWebLog.logTTS(90)
        // 24 * 3600 = 86400 s, one day: expected not to be sent.
        SSWebLog.logTTS(24 * 3600)
        assertEquals(listOf("purchase", "tts"), names())
        assertEquals(90, server.events[1].getInt("stime"))

        server.close()
        SSWebLog.logEvent("offline")
        // A fixed wait gives the failed send time to end before the table is read.
        Thread.sleep(3000)
        val kept = SSWebLog.db.getAll(100)
        assertEquals(listOf("offline"), kept.map { org.json.JSONObject(it.eventJson).getString("event") })
        assertFalse("offline" in names())
    }
}
