/*
 * Signs in, buys the songs item through purchaseInApp, and checks that only the songs VSKU is
 * granted. It also checks that the one locally owned item carries the account's uid, 42.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipSignedInPurchaseTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun signedInPurchaseIsRegisteredToTheAccount() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        // The sign-in happens before the sale, so the purchase is made as the account.
        signIn(activity)
        Store.membership.playPurchases["token-2"] = "membership.songs"
        PlayStore.sell("membership.songs", "token-2")

        val result = Store.await { done ->
            MembershipManager.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setProduct("membership.songs").setCallback(done).build())
        }

        assertEquals(listOf("songs"), Store.vskus(result))
        // The mapped list equals [42], which also proves that exactly one item is held locally.
        assertEquals(listOf(42L), MembershipManager.helper.getOwnedItemsFromLocal().map { it.ownerUid })
    }
}
