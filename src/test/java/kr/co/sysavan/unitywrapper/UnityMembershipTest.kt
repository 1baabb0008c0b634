/*
 * Runs a game's membership calls on a Play Store stub that lists and owns one monthly
 * subscription, and a membership server stub that knows the same purchase token. Each call's
 * answer is read as one Unity message, so the steps must stay in this order. The membership page,
 * reached directly or from More apps, reports a re-sync as OnPurchaseSyncCallback "Sync" when it
 * closes.
 */
package kr.co.sysavan.unitywrapper

import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.moreapps.page
import kr.co.sysavan.pinkfongid.membership.Store
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config as RobolectricConfig

/**
 * Robolectric applies shadows only to instrumented classes, so the Billing client's Builder is
 * listed here for PlayStore.Builder to replace it.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder", "kr.co.sysavan.sscore"], shadows = [PlayStore.Builder::class])
class UnityMembershipTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun theGameSyncsReadsItsItemsAndOpensTheStoreScreens() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Prices go in micros: $4.99 is 4.99 × 1,000,000 = 4,990,000.
        PlayStore.list("membership.total.monthly", "subs", "$4.99", 4_990_000)
        PIDWrapper.setupSDK(game, PlayStore.publicKey, 0, 0, false, "sample_android_googlemarket", false)
        idleUntil { false }
        // The server accepts a receipt only when its token maps to the same in-app id that the
        // store reports, so both sides get token-u1.
        Store.membership.playPurchases["token-u1"] = "membership.total.monthly"
        PlayStore.own("membership.total.monthly", "token-u1")

        PIDWrapper.syncSDK(game, "sync-1")
        val synced = nextMessage()
        assertEquals("OnMembershipCallback", synced.first)
        // The value is a JSON array inside a string; its names are sorted so that the check does
        // not depend on their order.
        assertEquals(listOf("games", "songs", "total"), JSONArray(JSONObject(synced.second).getString("value")).let { a -> (0 until a.length()).map(a::getString) }.sorted())
        PIDWrapper.getVSKUS(game, "vskus-1")
        assertEquals("OnMembershipCallback", nextMessage().first)

        PIDWrapper.showKidsLock(game, "lock-1")
        // The kids lock is a dialog, and it can only be answered once it is showing.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        Store.answerKidsLock(rightly = true)
        assertEquals("OnBooleanResultCallback" to true, nextMessage().let { it.first to it.value().getBoolean("result") })

        // The membership page, opened through the trampoline and closed: the game re-syncs
        PIDWrapper.startMembershipPage(game)
        val trampoline = trampoline(game)
        val membership = trampoline.get()
        val page = shadowOf(membership).nextStartedActivityForResult
        assertEquals(103, page.requestCode)
        // Back from the background, the page is not opened twice
        shadowOf(membership).clearNextStartedActivities()
        trampoline.pause().resume()
        // Had resume started the page again, it would be the next started activity after the
        // clear.
        assertNull(shadowOf(membership).nextStartedActivityForResult)
        shadowOf(membership).receiveResult(page.intent, BaseProductActivity.REQUEST_MEMBERSHIP, null)
        assertEquals("OnPurchaseSyncCallback" to "Sync", nextMessage())

        // More apps, and the membership page opened from there, reports back the same way
        PIDWrapper.moveMoreApps(game)
        val moreApps = trampoline(game).get()
        val content = moreApps.findViewById<ViewGroup>(android.R.id.content)
        (content.getChildAt(content.childCount - 1) as MoreAppsView).page("closePage", JSONObject().put("action", "openMembershipPage"))
        val fromMoreApps = shadowOf(moreApps).nextStartedActivityForResult
        shadowOf(moreApps).receiveResult(fromMoreApps.intent, BaseProductActivity.REQUEST_MEMBERSHIP, null)
        assertEquals("OnPurchaseSyncCallback" to "Sync", nextMessage())

        PIDWrapper.checkTestCallback(game, "test-1")
        // The same call answers differently in turn: first an error with code 200, then an empty
        // list.
        assertEquals("OnMembershipCallbackError" to 200, nextMessage().let { it.first to it.value().getInt("errorCode") })
        PIDWrapper.checkTestCallback(game, "test-2")
        assertEquals("OnMembershipCallback" to "[]", nextMessage().let { it.first to JSONObject(it.second).getString("value") })

        // A held subscription: the game asks, the user confirms, and hears the status
        PIDWrapper.showLogoutConfirmPopupIfNeed(game, "logout-1")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("OnStatusResult" to 0, nextMessage().let { it.first to it.value().getInt("status") })
    }
}
