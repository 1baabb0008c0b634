/*
 * Buys the monthly membership signed out through purchaseSubs. It checks the three VSKUs granted,
 * both in the callback's result and in the owned list. It also checks that the Play token is
 * acknowledged and that exactly one registration reaches the membership server.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipPurchaseTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun signedOutPurchaseIsVerifiedAndItsVskusGranted() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        // The server's mapping of token-1 is set up before Play sells that token.
        Store.membership.playPurchases["token-1"] = "membership.total.monthly"
        PlayStore.sell("membership.total.monthly", "token-1")

        val result = Store.await { done ->
            MembershipManager.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setProduct("membership.total.monthly").setCallback(done).build())
        }

        assertEquals(listOf("games", "songs", "total"), Store.vskus(result))
        // The owned list is sorted first, so only its contents are compared, not its order.
        assertEquals(listOf("games", "songs", "total"), MembershipManager.getOwnedVSKUs().sorted())
        assertTrue("token-1" in PlayStore.acknowledged)
        assertEquals(1, Store.membership.registrations.size)
    }
}
