/*
 * Registers token-1 with the stub server. It then checks that setMembershipData and setPaidUser
 * send a new registration when their value changes and none when the same value is set again. It
 * also checks that setBadgeCount broadcasts the count together with the launcher's class name. The
 * class runs with the PlayServicesDevice shadow on the Play services classes.
 */
package kr.co.sysavan.sspush

import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.PlayServicesDevice
import kr.co.sysavan.host.addLauncher
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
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

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.gms.common"], shadows = [PlayServicesDevice::class])
class SSPushSettersTest {
    companion object {
        val server = PushServer()

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    /**
     * True once the server holds more than count registrations, polled with a limit of 3 passed to
     * idleUntil; false means no new one came in that time.
     */
    private fun registers(count: Int) = idleUntil(3) { server.registrations.size > count }

    @Test
    fun settersRegisterAgainWhenTheirValueChanges() {
        addLauncher(AppCompatActivity::class.java)
        SSPush.initializeSSPush(SSPushConfig(server.url, isTester = false))
        Robolectric.buildService(SSPushServiceFCM::class.java).create().get().onNewToken("token-1")
        assertTrue(registers(0))

        // New membership values after the token registration: expected to send registration number
        // 2.
        SSPush.setMembershipData(42, "rg-1")
        assertTrue(registers(1))
        assertEquals(42L to "rg-1", server.registrations.last().let { it.getLong("puser_id") to it.getString("rg_token") })
        SSPush.setMembershipData(42, "rg-1")
        // The same values again: no registration within the wait.
        assertTrue(!registers(2))

        SSPush.setPaidUser(true)
        assertTrue(registers(2))
        assertEquals(true, server.registrations.last().getBoolean("ss_paid"))

        SSPush.setBadgeCount(3)
        // The last broadcast sent from the app context is expected to be the badge intent.
        val badge = shadowOf(SSShared.appctx).broadcastIntents.last()
        assertEquals(3, badge.getIntExtra("badge_count", 0))
        assertEquals(AppCompatActivity::class.java.name, badge.getStringExtra("badge_count_class_name"))
    }
}
