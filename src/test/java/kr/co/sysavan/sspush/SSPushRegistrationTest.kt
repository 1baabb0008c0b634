package kr.co.sysavan.sspush

import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import java.util.concurrent.TimeUnit
import kr.co.sysavan.host.PlayServicesDevice
import kr.co.sysavan.host.idleUntil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PushServer

/** Alone in its class: it follows the process lifecycle. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sspush", "com.google.android.gms.common"], shadows = [PlayServicesDevice::class])
class SSPushRegistrationTest {
    companion object {
        val server = PushServer()

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    /** The app comes to the foreground: one activity starts, after all had stopped. */
    private fun foreground() {
        // Built and then destroyed, so every activity has stopped and the next start counts as a
        // new foreground.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        activity.pause().stop().destroy()
        // One second lets lifecycle callbacks and the registration request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Whether a registration beyond [count] reaches the server within a few seconds (the client
     * waits 500 ms), and the client has taken the answer and noted its times (a newer request
     * would cancel it, and the test moves the clock next).
     */
    private fun registers(count: Int): Boolean {
        // A snapshot taken before waiting, so only a newer sync time counts.
        val synced = SSPushPref.lastSyncTime.get(0L) to SSPushPref.lastFullSyncTime.get(0L)
        return idleUntil(3) {
            // A session registration must also move the full-sync time before the clock can safely
            // be moved.
            server.registrations.size > count && SSPushPref.lastSyncTime.get(0L) != synced.first &&
                (!server.registrations.last().getBoolean("update_session_time") || SSPushPref.lastFullSyncTime.get(0L) != synced.second)
        }
    }

    @Test
    fun registersTheTokenOnForegroundAtMostOnceAnHour() {
        // A fixed epoch in ms; the hour limit is measured from here.
        val start = 1_800_000_000_000
        SystemClock.setCurrentTimeMillis(start)
        SSPush.initializeSSPush(SSPushConfig(server.url, isTester = false))

        // No token yet: the first start sends nothing.
        foreground()
        // No token yet, so nothing is sent.
        assertTrue(!registers(0))

        // FCM hands over a token: it is registered at once.
        Robolectric.buildService(SSPushServiceFCM::class.java).create().get().onNewToken("token-1")
        // A new token is sent without waiting for a foreground, and without a session update.
        assertTrue(registers(0))
        server.registrations.last().let {
            assertEquals("token-1", it.getString("token"))
            assertEquals("fcm", it.getString("method"))
            assertEquals("sample_android_googlemarket", it.getString("cmsid"))
            assertEquals(false, it.getBoolean("update_session_time"))
        }

        // Each foreground registers the session, but at most once an hour.
        foreground()
        assertTrue(registers(1))
        assertEquals(true, server.registrations.last().getBoolean("update_session_time"))
        // 30 minutes after the last session registration: under the hour, so nothing is sent.
        SystemClock.setCurrentTimeMillis(start + TimeUnit.MINUTES.toMillis(30))
        foreground()
        assertTrue(!registers(2))
        // 61 minutes after start. The skipped foreground at 30 minutes did not reset the hour, so
        // this one registers.
        SystemClock.setCurrentTimeMillis(start + TimeUnit.MINUTES.toMillis(61))
        foreground()
        assertTrue(registers(2))

        // A tester is registered every time.
        SSPush.config.isTester = true
        // A tester registers on every foreground, whatever the time since the last one.
        foreground()
        assertTrue(registers(3))
        assertEquals(true, server.registrations.last().getBoolean("is_tester"))
    }
}
