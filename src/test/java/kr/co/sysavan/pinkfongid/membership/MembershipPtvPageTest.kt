/*
 * Under the Pinkfongtv server config, opens that page and sells the monthly membership signed out.
 * The page first asks for a sign-in, and the test checks that the purchase ends up owned by the
 * account that signed in. It also checks that the same page's hidden area opens its QA fragment. A
 * second test checks the English label of the Amazon one-month period.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.SignInServer
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.HiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipPtvPageTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun thePtvPageShowsItsProductsSellsOneAndHidesItsQaPage() {
        Store.initApp(Config.Server.Pinkfongtv(false))
        val page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(SSShared.appctx)).setup().get()

        assertTrue(idleUntil { page.cards().isNotEmpty() })
        // Only the membership card carries a Play price; the TV card's price is empty.
        assertEquals(listOf("TV, monthly" to "", "Membership, monthly" to "$4.99"), page.cards())

        Store.membership.playPurchases["token-t1"] = "membership.total.monthly"
        PlayStore.sell("membership.total.monthly", "token-t1")
        // Signed out, this tap opens the sign-in request dialog before any purchase.
        page.card("Membership, monthly").findViewById<View>(R.id.item_purchase).performClick()
        // Signed out, a subscription asks for the sign-in first; then the purchase goes on
        shadowOf(Looper.getMainLooper()).idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(page.getString(R.string.require_login_when_purchase_subs), ask.findViewById<TextView>(android.R.id.message)!!.text)
        SiblingApps.signSelf()
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(signInThroughBrowser(page, Store.signIn, SignInServer.User(42, "kid@example.com")).second.isSuccess)
        // Waits until another dialog replaces the sign-in request; the result of the wait is not
        // asserted.
        idleUntil { (ShadowDialog.getLatestDialog() as AlertDialog) != ask }
        // The purchase then waits behind the kids lock.
        Store.answerKidsLock(rightly = true)
        assertTrue(idleUntil { "total" in MembershipManager.getOwnedVSKUs() })
        // The one owned item belongs to uid 42, the user who signed in.
        assertEquals(listOf(42L), MembershipManager.helper.getOwnedItemsFromLocal().map { it.ownerUid })

        // Eleven taps on hidden_area are expected to open this page's HiddenFragment.
        repeat(11) { page.findViewById<View>(R.id.hidden_area).performClick() }
        assertTrue(idleUntil { page.supportFragmentManager.findFragmentByTag("hidden_fragment") is HiddenFragment })
        // Left before the token it asked for came, the QA page shows nothing, and the app lives on
        assertNull(page.leaveQaPageBeforeItsToken())
    }

    @Test
    fun anAmazonMonthlyPlanReadsAsOneMonth() {
        // P1M is expected to read as 1-month for the language en.
        assertEquals("1-month", ProductDetail.Amazon.SubscriptionPeriod.P1M.getString(SSShared.appctx, "en"))
    }
}
