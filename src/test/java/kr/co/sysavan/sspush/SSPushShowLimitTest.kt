package kr.co.sysavan.sspush

import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.addLauncher
import kr.co.sysavan.sspush.SSPushMessageTest.Companion.deliver
import kr.co.sysavan.sspush.SSPushMessageTest.Companion.notifications
import kr.co.sysavan.sspush.SSPushMessageTest.Companion.sspushJson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSPushShowLimitTest {
    @Test
    fun aCampaignIsShownAtMostItsCountAcrossTheMakersApps() {
        addLauncher(AppCompatActivity::class.java)
        SSPush.initializeSSPush(SSPushConfig())
        // This app carries the maker's signature, so siblings signed the same way share their
        // histories.
        SiblingApps.signSelf()
        // Across siblings, summer has been shown twice and winter once.
        SiblingApps.install("kr.co.sysavan.sibling", SiblingApps.MAKER_SIGNATURE, mapOf("sspush_history_log" to """["summer","winter"]"""))
        SiblingApps.install("kr.co.sysavan.sibling2", SiblingApps.MAKER_SIGNATURE, mapOf("sspush_history_log" to """["summer"]"""))

        // Shown twice by the sibling apps already: a limit of 2 is reached, one of 2 is not.
        deliver(sspushJson("Summer", "max_show_cnt" to 2))
        // Two earlier shows reach the limit of 2.
        assertEquals(0, notifications.size)
        deliver(sspushJson("Winter", "max_show_cnt" to 2))
        // One earlier show is under 2, so it is shown.
        assertEquals(1, notifications.size)

        // This app's own history counts too, whatever the id's case and spaces.
        deliver(sspushJson(" Spring Sale", "max_show_cnt" to 5))
        deliver(sspushJson("Autumn", "max_show_cnt" to 5))
        assertEquals(3, notifications.size)
        // After trimming and ignoring case, this is Spring Sale again, already shown here. It is
        // not shown again, even under its limit.
        deliver(sspushJson("SPRING SALE ", "max_show_cnt" to 5))
        assertEquals(3, notifications.size)
    }
}
