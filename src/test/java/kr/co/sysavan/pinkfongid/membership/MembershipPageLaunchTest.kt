/*
 * Under the Pinkfongtv server config, checks that the page intent and both launch paths target the
 * pinkfongtv ProductActivity. It also checks that the launcher's callback fires when the page
 * reports REQUEST_MEMBERSHIP. Finally, a sync cancelled right after it starts is expected never to
 * call back and never to register anything.
 */
package kr.co.sysavan.pinkfongid.membership

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MembershipPageLaunchTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun thePageOfTheConfiguredServerOpensAndReportsBack() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val activity = controller.get()
        var closed = 0
        val launcher = activity.registerMembershipPageActivityResult { closed++ }
        controller.start().resume()
        // initApp runs after the launcher is registered and the activity resumed, and before any
        // intent is built, so every intent below reflects this server.
        Store.initApp(Config.Server.Pinkfongtv(false))

        // The user group in the bundle travels as the user_group extra. screen_orientation is read
        // with a default of true, so a missing extra would fail the false check.
        val intent = MembershipManager.getMembershipPageIntent(activity, Bundle().apply { putString(MembershipManager.BUNDLE_KEY_USER_GROUP, "b") })
        assertEquals(ProductActivity::class.java.name, intent.component!!.className)
        assertEquals("b", intent.getStringExtra("user_group"))
        assertFalse(intent.getBooleanExtra("screen_orientation", true))

        MembershipManager.startMembershipPage(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        // With no request code given, the page is started with request code 8224.
        assertEquals(8224, started.requestCode)
        assertEquals(ProductActivity::class.java.name, started.intent.component!!.className)

        launcher.launchMembershipPage()
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ProductActivity::class.java.name, launched.intent.component!!.className)
        // Feeding REQUEST_MEMBERSHIP back as the result code runs the launcher's callback once.
        shadowOf(activity).receiveResult(launched.intent, BaseProductActivity.REQUEST_MEMBERSHIP, null)
        assertEquals(1, closed)

        // A call cancelled before it runs never answers
        var answered = false
        MembershipManager.sync(SyncParams.Builder().setCallback { answered = true }.build())
        MembershipManager.cancelAll()
        // idleUntil(2) is expected to return false, because answered stays false.
        assertFalse(idleUntil(2) { answered })
        // No registration reaches the membership server.
        assertTrue(Store.membership.registrations.isEmpty())
    }
}
