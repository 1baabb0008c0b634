/*
 * Checks the logout confirmation shown while a synced Play subscription is held. The first test
 * signs in and syncs so that the subscription is owned, then opens the confirmation twice. The
 * positive button cancels and keeps the sign-in, while the negative one logs out once with the
 * sign-in server and leaves the purchase without an owner. The second test checks that a stored
 * offline expiry does not bring cleared owned items back.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipLogoutTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun aHeldSubscriptionIsConfirmedBeforeTheLogout() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        signIn(activity)
        Store.membership.playPurchases["token-5"] = "membership.total.monthly"
        PlayStore.own("membership.total.monthly", "token-5")
        // Store.await waits for the sync's callback, so the subscription is in the local owned
        // items before the popup is asked for.
        Store.await { done -> MembershipManager.sync(SyncParams.Builder().setCallback(done).build()) }
        val results = mutableListOf<Int>()

        // With a subscription held, the popup is expected to appear; results collects the
        // LogoutResult values the callback passes.
        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { results += it }
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.logout_confirm), confirm.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        // On this popup the positive button means Cancel, not logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf(LogoutResult.Cancel.value), results)
        assertTrue(PinkfongID.isAuthorized())

        MembershipManager.showLogoutConfirmPopupIfNeed(activity) { results += it }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The second answer is at index 1; the negative button logs out.
        idleUntil { results.size == 2 }
        assertEquals(LogoutResult.Ok.value, results[1])
        assertFalse(PinkfongID.isAuthorized())
        // Exactly one logout call reaches the sign-in server.
        assertEquals(1, Store.signIn.logouts.get())
        // The closing sync ran signed out: the Play purchase is the device's, not the account's
        assertNull(MembershipManager.helper.getOwnedItemsFromLocal().single().ownerUid)
    }

    @Test
    fun ownedItemsClearedWhileAnOfflineExpiryIsStillStoredReadAsNone() {
        val cache = MembershipCacheImpl(PreferenceStorage(SSShared.appctx))
        // The expiry is in seconds since the epoch, 3600 ahead of now, so the offline window is
        // still open when the owned items are set to null.
        cache.setOfflineExpiresDate(System.currentTimeMillis() / 1000 + 3600)
        cache.setOwnedItems(null)
        assertNull(cache.getOwnedItems())
    }
}
