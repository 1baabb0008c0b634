/*
 * Checks that SSCore.exitApp first calls each registered pre-handler with its killProcess flag and
 * then finishes the current activity's task. Adding the same handler twice leaves one call, as
 * seen holds a single false.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Alone in its class: it needs the process's first app (SSActivityLifeCycle follows that one). */
@RunWith(RobolectricTestRunner::class)
class SSCoreExitAppTest {
    @Test
    fun exitAppRunsPreHandlersThenFinishesTheTask() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val seen = mutableListOf<Boolean>()
        val handler: (Boolean) -> Unit = { seen += it }
        SSCore.addExitAppPreHandler(handler)
        SSCore.addExitAppPreHandler(handler)

        // killProcess = false keeps the test process alive; the handlers receive that same false.
        SSCore.exitApp(killProcess = false)

        assertEquals(listOf(false), seen)
        assertTrue(activity.isFinishing)
    }
}
