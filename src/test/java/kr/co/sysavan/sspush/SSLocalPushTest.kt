/*
 * Reserves three local pushes an hour ahead and cancels one. It checks that the other two are on
 * the AlarmManager and in the reserved list. It then fires their PendingIntents by hand and waits
 * until the list empties. The posted notifications are matched by text to check the title, and
 * that the silent one uses GROUP_ALERT_SUMMARY while the other uses GROUP_ALERT_ALL.
 */
package kr.co.sysavan.sspush

import android.app.AlarmManager
import android.app.Notification
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import java.util.Calendar
import kr.co.sysavan.host.addLauncher
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspush.SSPushMessageTest.Companion.notifications
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSLocalPushTest {
    @Test
    fun reservedLocalPushesAreShownWhenTheirAlarmsGoOff() {
        addLauncher(AppCompatActivity::class.java)
        SSPush.initializeSSPush(SSPushConfig())
        val at = Calendar.getInstance().apply { add(Calendar.HOUR, 1) }
        SSLocalPush.reserveLocalPush(SSLocalPushItem(7, at, "Time to sing", title = "Song time"))
        SSLocalPush.reserveLocalPush(SSLocalPushItem(8, at, "Quiet reminder", silentMode = true))
        SSLocalPush.reserveLocalPush(SSLocalPushItem(9, at, "Never mind"))
        // Cancelling 9 is expected to drop both its alarm and its reservation, leaving two of each
        // below.
        SSLocalPush.cancelLocalPush(9)

        val alarms = shadowOf(SSShared.appctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Both remaining alarms trigger at the reserved time, in milliseconds.
        assertEquals(listOf(at.timeInMillis, at.timeInMillis), alarms.map { it.triggerAtTime })
        assertEquals(listOf(7, 8), SSLocalPush.getReservedLocalPushes().map { it.reqcode }.sorted())

        // The hour passes: the alarms go off.
        alarms.forEach { it.operation!!.send() }
        // (each then keeps the device awake for 5 s)
        assertTrue(idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); SSLocalPush.getReservedLocalPushes().isEmpty() })
        // Keyed by content text, which differs between the two shown pushes.
        val shown = notifications.associateBy { shadowOf(it).contentText.toString() }
        assertEquals("Song time", shadowOf(shown.getValue("Time to sing")).contentTitle)
        // The silent one alerts no one.
        assertEquals(Notification.GROUP_ALERT_ALL, shown.getValue("Time to sing").groupAlertBehavior)
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shown.getValue("Quiet reminder").groupAlertBehavior)
    }
}
