package kr.co.sysavan.sscore

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kr.co.sysavan.host.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Instrumented, so that the statistics read the clock that the test moves.
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class SSStatisticsTest {
    private fun foreground(seconds: Long) {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertTrue(idleUntil { SSActivityLifeCycle.isOnForeground() })
        Thread.sleep(300)
        // This moves the main looper's clock, so foreground(60) adds 60 seconds of session time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        controller.pause().stop()
        // The process leaves the foreground 700 ms after its last activity stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(idleUntil { !SSActivityLifeCycle.isOnForeground() })
    }

    @Test
    fun launchesAreCountedAfterThirtyIdleMinutesAndSessionsAddUp() {
        // The test's clock starts at the epoch: set it to today.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        foreground(60)
        assertTrue(idleUntil { SSStatistics.totalLaunchCount == 1 })
        assertTrue(idleUntil { SSStatistics.totalSessionSeconds >= 60 })
        // The daily count depends on the clock set to today above.
        assertEquals(1, SSStatistics.dailyLaunchCount)

        // Back within 30 minutes: the same launch goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        foreground(30)
        assertTrue(idleUntil { SSStatistics.totalSessionSeconds >= 90 })
        assertEquals(1, SSStatistics.totalLaunchCount)

        // A 31-minute gap is over 30 minutes, so the next foreground counts launch 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        foreground(1)
        assertTrue(idleUntil { SSStatistics.totalLaunchCount == 2 })
    }
}
