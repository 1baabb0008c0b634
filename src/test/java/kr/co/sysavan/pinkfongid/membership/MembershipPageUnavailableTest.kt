/*
 * Opens the interactive page while Play billing is unavailable and expects the three products to
 * be listed by name. Unlike the purchase tests, this class installs no PlayStore.Builder shadow. A
 * purchase tapped and passed through the kids lock only shows the Google Play disconnected toast
 * and registers nothing with the membership server.
 */
package kr.co.sysavan.pinkfongid.membership

import android.view.View
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MembershipPageUnavailableTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun withoutPlayThePageShowsTheProductsButNothingIsBought() {
        Store.initApp()
        val page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(SSShared.appctx)).setup().get()
        assertTrue(idleUntil { page.cards().isNotEmpty() })
        // Only the names are compared here, not the prices.
        assertEquals(listOf("Membership, monthly", "Membership, yearly", "All songs"), page.cards().map { it.first })

        page.card("All songs").findViewById<View>(R.id.item_purchase).performClick()
        Store.answerKidsLock(rightly = true)
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == page.getString(R.string.membership_googleplay_disconnected) })
        assertTrue(Store.membership.registrations.isEmpty())
    }
}
