/*
 * Opens the interactive product page and walks through its extras. These are the differences
 * popup, which has to survive recreation without a second product fragment, and the banner's
 * details popup. They also include the privacy link behind the kids lock and the QA page opened
 * from the hidden area. page is a var because recreate replaces the activity, and popup() reads
 * whichever page it currently holds.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.ui.interactive.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipDetailsPopupDialogFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipInfoPopupDialogFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductFragment
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipPagePopupsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun thePagesPopupsLinksAndQaPageOpen() {
        Store.initApp()
        val controller = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(SSShared.appctx)).setup()
        var page = controller.get()
        assertTrue(idleUntil { page.cards().isNotEmpty() })
        // The popup is looked up by its tag on the current page each time, so the lookup returns
        // null once the popup is dismissed.
        fun popup() = page.supportFragmentManager.findFragmentByTag("popup_fragment") as DialogFragment?

        page.shown(R.id.product_item_about_differences_more).performClick()
        assertTrue(idleUntil { popup() is MembershipInfoPopupDialogFragment })
        // Turned, the page comes back with its one product list and the popup
        page = controller.recreate().get()
        assertTrue(idleUntil { popup() is MembershipInfoPopupDialogFragment })
        // Exactly one ProductFragment is expected after recreation; a second would show the list
        // being added again.
        assertEquals(1, page.supportFragmentManager.fragments.count { it is ProductFragment })
        popup()!!.requireView().findViewById<View>(R.id.item_info_ok).performClick()
        assertTrue(idleUntil { popup() == null })

        val rows = page.findViewById<RecyclerView>(R.id.product_list)
        // cards() is called after scrolling and before shown looks up the banner further down the
        // list.
        rows.scrollToPosition(2)
        page.cards()
        page.shown(R.id.banner_view).performClick()
        assertTrue(idleUntil { popup() is MembershipDetailsPopupDialogFragment })
        popup()!!.requireView().findViewById<View>(R.id.close_btn).performClick()
        assertTrue(idleUntil { popup() == null })

        // Outside links wait for the kids lock
        rows.scrollToPosition(4)
        page.cards()
        page.shown(R.id.privacy).performClick()
        Store.answerKidsLock(rightly = true)
        // The link starts only after the kids lock passes, with ACTION_VIEW and the privacy URL
        // resource as its data.
        val link = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to page.getString(R.string.privacy_tos_url), link.action to link.dataString)

        // Eleven taps on the hidden area are expected to open the HiddenFragment.
        repeat(11) { page.shown(R.id.hidden_area).performClick() }
        assertTrue(idleUntil { page.supportFragmentManager.findFragmentByTag("hidden_fragment") is HiddenFragment })
        // Left before the token it asked for came, the QA page shows nothing, and the app lives on
        assertNull(page.leaveQaPageBeforeItsToken())
    }
}
