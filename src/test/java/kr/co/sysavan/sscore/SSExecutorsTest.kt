/*
 * Exercises the sscore executors and timing helpers. SSOneThreadExecutor runs tasks in order on
 * one named thread, the shared network instance refuses shutdown, and SSThreadExecutor spreads
 * work over three threads. SSPendingSingleActor keeps one pending job chosen by recency and
 * priority, SSTimeLapseChecker reads SystemClock, and SSToast posts to the main thread. Several
 * checks poll with idleUntil or sleep, because the work runs on other threads.
 */
package kr.co.sysavan.sscore

import android.os.Looper
import android.os.SystemClock
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kr.co.sysavan.host.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class SSExecutorsTest {
    @Test
    fun oneThreadExecutorKeepsOrderOnOneThreadAndTheSharedOneCannotStop() {
        val executor = SSOneThreadExecutor("worker")
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // Each task records its index and thread name; all five must come from "worker", in
        // submission order.
        repeat(5) { i -> executor.execute { seen += "$i@${Thread.currentThread().name}" } }
        executor.shutdown()
        // shutdown lets queued tasks finish; awaitTermination waits up to 5 s for that.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        assertEquals((0..4).map { "$it@worker" }, seen)

        // The shared network executor throws IllegalStateException on shutdown yet still runs
        // later work.
        assertTrue(runCatching { SSOneThreadExecutor.SSNetworkThreadExecutor.shutdown() }.exceptionOrNull() is IllegalStateException)
        assertEquals("done", SSOneThreadExecutor.SSNetworkThreadExecutor.inst().submit<String> { "done" }.get())
    }

    @Test
    fun threadExecutorRunsThreeAtATime() {
        val executor = SSThreadExecutor()
        val names = Collections.synchronizedSet(mutableSetOf<String>())
        // Six tasks of 100 ms each end up on exactly three distinct thread names.
        val futures = (1..6).map { executor.submit { names += Thread.currentThread().name; Thread.sleep(100) } }
        futures.forEach { it.get() }
        assertEquals(3, names.size)
        executor.shutdown()
    }

    @Test
    fun pendingSingleActorRunsOnlyTheLastUnlessAPendingOneRanksHigher() {
        val actor = SSPendingSingleActor(CoroutineScope(Dispatchers.IO))
        val ran = Collections.synchronizedList(mutableListOf<String>())
        actor.launch(300) { ran += "first" }
        // A second launch within the 300 ms delay replaces the first, which never runs.
        actor.launch(300) { ran += "second" }
        assertTrue(idleUntil { ran.isNotEmpty() })
        // Waits past the delay to be sure the replaced job does not run late.
        Thread.sleep(400)
        assertEquals(listOf("second"), ran)

        ran.clear()
        actor.launch(300, priority = 2) { ran += "important" }
        // The pending priority-2 job keeps its place over a lower-priority one, even one with no
        // delay.
        actor.launch(0, priority = 1) { ran += "ordinary" }
        assertTrue(idleUntil { ran.isNotEmpty() })
        assertEquals(listOf("important"), ran)

        actor.launch(300) { ran += "cancelled" }
        // Cancelling drops the pending job; 500 ms is longer than its 300 ms delay.
        actor.cancel()
        Thread.sleep(500)
        assertEquals(listOf("important"), ran)
    }

    @Test
    fun timeLapseCheckerNeedsMoreThanTheInterval() {
        SystemClock.setCurrentTimeMillis(1_000_000)
        val checker = SSTimeLapseChecker(true)
        // Exactly 1500 ms since creation is not more than 1.5 s, so nothing counts as elapsed yet.
        SystemClock.setCurrentTimeMillis(1_001_500)
        assertFalse(checker.isElapsed(1.5f))
        assertFalse(checker.runIfElapsed(1.5f) { error("too early") })
        SystemClock.setCurrentTimeMillis(1_001_501)
        var runs = 0
        // At 1501 ms the action runs; that run restarts the interval, so the next call at the same
        // time is refused.
        assertTrue(checker.runIfElapsed(1.5f) { runs++ })
        assertFalse(checker.runIfElapsed(1.5f) { runs++ })
        assertEquals(1, runs)
        // After resetByZero the start is zero: 1,001,501 ms exceeds 1000 s (1,000,000 ms).
        checker.resetByZero()
        assertTrue(checker.isElapsed(1000f))
    }

    @Test
    fun toastsShowOnTheMainThread() {
        // Shown from a worker thread; join, then idleUntil lets the main looper post the toast.
        Thread { SSToast.showShort("from a worker") }.apply { start(); join() }
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "from a worker" })
        // A string resource is resolved to its text; android.R.string.ok reads "OK".
        SSToast.showLong(android.R.string.ok)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "OK" })
    }
}
