/*
 * Shows the More Apps view over an activity and drives it through its page calls. Outside links
 * wait for the kids lock, and a closePage asking for the membership page starts ProductActivity. A
 * plain closePage takes the view down and runs the close callback. The controller is advanced step
 * by step so that the launcher can be registered between create and start.
 */
package kr.co.sysavan.pinkfongid.membership

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.moreapps.page
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["kr.co.sysavan.sscore"])
class MembershipMoreAppsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun moreAppsIsBehindTheKidsLockAndOpensTheMembershipPage() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val activity = controller.get()
        // An AndroidX activity result launcher has to be registered before the activity is
        // started, hence before start().
        val launcher = activity.registerMembershipPageActivityResult { }
        controller.start().resume().visible()
        Store.initApp()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        var closed = 0

        MembershipManager.showMoreApps(activity, 77) { closed++ }
        // Each shown view is added as the last child of android.R.id.content, so it is read from
        // there.
        val view = content.getChildAt(content.childCount - 1) as MoreAppsView
        // The query string is cut off so that only the production base URL is compared.
        assertEquals(MoreApps.MOREAPPS_URL_PRODUCTION, view.startUrl.substringBefore("?"))
        view.page("getHostSystemInfo", null)
        view.page("openUrl", "https://www.example.com/event")
        // openUrl starts nothing until the kids lock is answered correctly.
        Store.answerKidsLock(rightly = true)
        assertEquals("https://www.example.com/event", shadowOf(activity.application).nextStartedActivity.dataString)
        view.page("closePage", JSONObject().put("action", "openMembershipPage"))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The membership page is started with the request code 77 that was passed to showMoreApps.
        assertEquals(77, started.requestCode)
        assertEquals(ProductActivity::class.java.name, started.intent.component!!.className)

        // Without the kids lock; the page opens through the caller's launcher
        MembershipManager.showMoreAppsEx(activity, launcher, useKidsLock = false) { closed++ }
        val ex = content.getChildAt(content.childCount - 1) as MoreAppsView
        ex.page("closePage", JSONObject().put("action", "openMembershipPage"))
        // With showMoreAppsEx the page goes through the caller's launcher and is still started for
        // a result.
        assertEquals(ProductActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        MembershipManager.showMoreApps(activity) { closed++ }
        (content.getChildAt(content.childCount - 1) as MoreAppsView).page("closePage", null)
        // Three views were shown with counting callbacks, yet only one count is expected by here.
        assertEquals(1, closed)
        // The first view is expected to have no parent after its closePage.
        assertNull(view.parent)
    }
}
