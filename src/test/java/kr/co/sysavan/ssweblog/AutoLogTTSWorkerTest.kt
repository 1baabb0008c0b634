/*
 * Checks the upload of foreground time ("tts") scheduled through WorkManager as unique work
 * ssweblog.sendtts. The first round stays in the foreground 30 s, then leaves for 11 minutes with
 * no network. It expects stime 30 once the app returns and a validated network appears. The second
 * round stays 75 s and leaves, and it expects an enqueued work that sends stime 75 ten minutes
 * later. Time is moved with idleFor on the main looper, whose clock the instrumented packages
 * read.
 */
package kr.co.sysavan.ssweblog

import android.app.Activity
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.Duration
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.connectValidatedNetwork
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.WebLogServer

@RunWith(RobolectricTestRunner::class)
// Instrumented, so that the SDK and WorkManager read the clock that the test moves.
@Config(instrumentedPackages = ["kr.co.sysavan", "androidx.work"])
class AutoLogTTSWorkerTest {
    companion object {
        val server = WebLogServer()

        @BeforeClass @JvmStatic
        fun pointAtServer() = HostApplication.metaData.putString("ssweblog.api_url", server.url)

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private val main = Looper.getMainLooper()

    @Test
    fun foregroundTimeIsSentTenMinutesAfterTheAppLeaves() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Left for longer while offline, the time is sent once the app is back on a network
        shadowOf(main).idleFor(Duration.ofSeconds(30))
        activity.pause().stop()
        shadowOf(main).idleFor(Duration.ofMinutes(11))
        activity.restart().resume()
        connectValidatedNetwork()
        // Polls until the stub server has received a tts event.
        assertTrue(idleUntil { server.events.any { it.getString("event") == "tts" } })
        assertEquals(30, server.events.single { it.getString("event") == "tts" }.getInt("stime"))
        // Each call fetches the work infos and waits for the future to be done before reading it.
        fun works() = WorkManager.getInstance(SSShared.appctx).getWorkInfosForUniqueWork("ssweblog.sendtts").also { f -> idleUntil { f.isDone } }.get()
        assertTrue(idleUntil { works().all { it.state.isFinished } })
        // Cleared so the second round's tts event is the single one on the server.
        server.batches.clear()

        shadowOf(main).idleFor(Duration.ofSeconds(75))
        activity.pause().stop()
        shadowOf(main).idleFor(Duration.ofSeconds(1))

        val work = WorkManager.getInstance(SSShared.appctx).getWorkInfosForUniqueWork("ssweblog.sendtts")
        assertTrue(idleUntil { work.isDone })
        // One unfinished work is left, waiting out its delay.
        assertEquals(WorkInfo.State.ENQUEUED, work.get().single { !it.state.isFinished }.state)

        // Ten minutes after leaving, the work is expected to run and send 75.
        shadowOf(main).idleFor(Duration.ofMinutes(10))
        assertTrue(idleUntil { server.events.any { it.getString("event") == "tts" } })
        assertEquals(75, server.events.single { it.getString("event") == "tts" }.getInt("stime"))
    }
}
