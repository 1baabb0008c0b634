/*
 * Shows the kids lock twice on one activity, answering wrongly and then rightly. The test expects
 * the refusal callback first and the pass callback second.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipKidsLockTest {
    @Test
    fun onlyTheRightAnswerPassesTheKidsLock() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val answers = mutableListOf<String>()

        MembershipManager.showKidsLock(activity, { answers += "passed" }, { answers += "refused" })
        Store.answerKidsLock(rightly = false)
        MembershipManager.showKidsLock(activity, { answers += "passed" }, { answers += "refused" })
        Store.answerKidsLock(rightly = true)

        // Each showing runs exactly one of its two callbacks, so the list holds two entries in
        // this order.
        assertEquals(listOf("refused", "passed"), answers)
    }
}
