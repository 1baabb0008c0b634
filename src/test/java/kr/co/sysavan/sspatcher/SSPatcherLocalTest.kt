/*
 * Tests parts of SSPatcher that need no patch server: the initial list data, the link to the app's
 * own store page, and the per-path lock SSMutexMap.ForPatcher. The lock test starts three
 * coroutines on Dispatchers.Default that take the same path at staggered times and records how
 * many are inside at once.
 */
package kr.co.sysavan.sspatcher

import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSPatcherLocalTest {
    @Test
    fun initialListDataIsKeptUntilAPatchBringsAnother() {
        SSPatcher.setInitialListData("""{"data": {"songs": 3}}""")
        // A second call does not replace the first data, as the value 3 read below shows.
        SSPatcher.setInitialListData("""{"data": {"songs": 99}}""")
        SSPatcher.latestListData = null
        runBlocking { SSPatcher.loadLastestVerConfigsAndListDataForSafe() }
        assertEquals(3, SSPatcher.listData!!.jsonData.getInt("songs"))
    }

    @Test
    fun theStoreOpensOnTheAppsPage() {
        // Opens Google Play on the page of this app's own package.
        SSPatcher.moveToAppStore()
        val store = shadowOf(SSShared.appctx).nextStartedActivity
        assertEquals("com.android.vending", store.`package`)
        assertEquals("kr.co.sysavan.sscore", store.data!!.getQueryParameter("id"))
    }

    @Test
    fun onePathIsWorkedOnByOneTaskAtATime() = runBlocking {
        val map = SSMutexMap.ForPatcher()
        var inside = 0
        val overlaps = Collections.synchronizedList(mutableListOf<Int>())
        // The third task comes after the first has left and while the second works.
        listOf(0L, 50L, 400L).map { start ->
            launch(Dispatchers.Default) {
                // Timeline: the first task holds the lock from 0 to 300 ms, the second waits and
                // runs from 300 to 600, and the third, arriving at 400, waits until 600.
                delay(start)
                map.withLock("/files/list.json") {
                    // Records how many tasks are inside right after entering; any 2 in the list
                    // would mean an overlap. The synchronized blocks are needed because
                    // Dispatchers.Default runs tasks on several threads.
                    synchronized(overlaps) { overlaps += ++inside }
                    delay(300)
                    synchronized(overlaps) { inside-- }
                }
            }
        }.forEach { it.join() }
        assertEquals(listOf(1, 1, 1), overlaps)
        assertTrue(inside == 0)
    }
}
