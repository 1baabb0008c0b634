/*
 * Sells a songs item signed with a newly generated RSA key while the server's offline window is
 * already past. The callback still reports the songs VSKU. However, the token is never
 * acknowledged and nothing stays owned locally.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import java.security.KeyPairGenerator
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"], shadows = [PlayStore.Builder::class])
class MembershipReceiptRulesTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun aPurchaseNotSignedWithTheAppsKeyIsNotAcknowledgedAndExpiredItemsAreNotKept() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        // A fresh 2048-bit RSA pair, whose private key signs the sale instead of the app's key.
        val stranger = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        Store.membership.playPurchases["token-6"] = "membership.songs"
        // The server answers with items to trust offline until a moment already past
        Store.membership.offlineSeconds = -60
        PlayStore.sell("membership.songs", "token-6", stranger.private)

        val result = Store.await { done ->
            MembershipManager.purchaseInApp(PurchaseParams.Google.NonConsume.Builder(activity).setProduct("membership.songs").setCallback(done).build())
        }

        // The server, which asks the store itself, decides what is owned
        assertEquals(listOf("songs"), Store.vskus(result))
        assertFalse("token-6" in PlayStore.acknowledged)
        // With the offline expiry already passed, the owned list is expected to be empty.
        assertTrue(MembershipManager.getOwnedVSKUs().isEmpty())
    }
}
