/*
 * Opens the interactive product page from MembershipManager's page intent and checks the cards it
 * lists with their Play prices. It then buys the monthly membership signed out and signs in from
 * the popup that follows, which ties the purchase to the account. Finally it checks the result
 * code the page returns. Store.start runs once for the class, and Store.initApp runs before the
 * activity is built.
 */
package kr.co.sysavan.pinkfongid.membership

import android.view.View
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.pinkfongid.membership.ui.interactive.MembershipLoginPopupDialogFragment
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import stubs.SignInServer
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipInteractivePageTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun thePageShowsTheProductsWithPlayPricesAndSellsOne() {
        Store.initApp()
        val page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(SSShared.appctx)).setup().get()

        // The cards appear only after the looper has run, so idleUntil waits for any before the
        // full list is compared. The yearly card is expected with an empty price.
        assertTrue(idleUntil { page.cards().isNotEmpty() })
        assertEquals(listOf("Membership, monthly" to "$4.99", "Membership, yearly" to "", "All songs" to "$9.99"), page.cards())

        // The server's mapping of token-p1 and the Play sale are both set up before the tap that
        // starts the purchase.
        Store.membership.playPurchases["token-p1"] = "membership.total.monthly"
        PlayStore.sell("membership.total.monthly", "token-p1")
        page.card("Membership, monthly").findViewById<View>(R.id.item_purchase).performClick()
        // The purchase waits behind the kids lock, which is answered correctly here.
        Store.answerKidsLock(rightly = true)
        assertTrue(idleUntil { "total" in MembershipManager.getOwnedVSKUs() })

        // Bought signed out: the page offers the sign-in, which keeps the membership on the account
        fun popup() = page.supportFragmentManager.findFragmentByTag("popup_fragment") as? MembershipLoginPopupDialogFragment
        assertTrue(idleUntil { popup() != null })
        SiblingApps.signSelf()
        // item_info_button_2 on the login popup starts the sign-in, which signInThroughBrowser
        // then completes as user 42.
        popup()!!.requireView().findViewById<View>(R.id.item_info_button_2).performClick()
        assertTrue(signInThroughBrowser(page, Store.signIn, SignInServer.User(42, "kid@example.com")).second.isSuccess)
        // Once the sign-in has gone through, the one local owned item is expected to carry owner
        // uid 42.
        assertTrue(idleUntil { MembershipManager.helper.getOwnedItemsFromLocal().map { it.ownerUid } == listOf(42L) })

        page.finish()
        // After the page finishes, its result code is expected to be REQUEST_MEMBERSHIP.
        assertEquals(BaseProductActivity.REQUEST_MEMBERSHIP, shadowOf(page).resultCode)
    }
}
