/*
 * Signs in and runs a sync while the Play account already owns a membership subscription whose
 * token the server knows. The result and the owned list both gain the three VSKUs, and the token
 * is acknowledged.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.PlayStore
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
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
class MembershipSyncTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun syncRestoresWhatThePlayAccountOwns() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        signIn(activity)
        // Bought on another device of the same Play account
        Store.membership.playPurchases["token-3"] = "membership.total.monthly"
        // PlayStore.own is used rather than sell, so no purchase flow runs and the token must be
        // found by the sync alone.
        PlayStore.own("membership.total.monthly", "token-3")

        // Store.await returns the result that the sync's callback delivers.
        val result = Store.await { done -> MembershipManager.sync(SyncParams.Builder().setCallback(done).build()) }

        assertEquals(listOf("games", "songs", "total"), Store.vskus(result))
        assertEquals(listOf("games", "songs", "total"), MembershipManager.getOwnedVSKUs().sorted())
        assertTrue("token-3" in PlayStore.acknowledged)
    }
}
