/*
 * Follows SSActivityLifeCycle through two Robolectric activities. The latest activity set up
 * becomes currentActivity, only an AppCompatActivity fills currentLifecycleOwner, and
 * currentActivityClassFlow holds the newest class. Foreground ends only some time after the last
 * stop, so the test moves the main looper's clock a full second before checking.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.os.Looper
import java.time.Duration
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSActivityLifeCycleTest {
    @Test
    fun followsTheLatestActivityAndTheProcessForeground() {
        assertFalse(SSActivityLifeCycle.isOnForeground())
        // setup drives the activity through create, start and resume, which is what turns
        // foreground on.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(first.get(), SSActivityLifeCycle.currentActivity)
        assertTrue(SSActivityLifeCycle.isOnForeground())
        // A plain Activity is no LifecycleOwner.
        assertEquals(null, SSActivityLifeCycle.currentLifecycleOwner)

        val second = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        assertSame(second.get(), SSActivityLifeCycle.currentLifecycleOwner)
        // The flow holds the class of the newest activity, not the first.
        assertEquals(AppCompatActivity::class.java, SSActivityLifeCycle.currentActivityClassFlow.value)

        second.pause().stop()
        first.pause().stop()
        // The process leaves the foreground 700 ms after its last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 1000 ms exceeds the 700 ms delay, so the background state has been reached.
        assertFalse(SSActivityLifeCycle.isOnForeground())
    }
}
