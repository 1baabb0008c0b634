/*
 * Checks the membership flow when Google Play billing cannot be reached: a purchase and a sync
 * both fail with GoogleBillingUnavailable, yet the products the account already owns still come
 * from the membership server. The test sets up the app and signs in. It then registers a receipt
 * straight through the server's HTTP API and only after that calls MembershipManager, so the owned
 * VSKUs can only come from what the server holds for the account.
 */
package kr.co.sysavan.pinkfongid.membership

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipUnavailableTest {
    companion object {
        /**
         * Runs once, before any test in the class, so the metadata the app reads at init already
         * points at the test servers.
         */
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun withoutPlayNothingIsBoughtButTheAccountsItemsStillCome() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        Store.initApp()
        signIn(activity)
        // Bought on another device, whose app registered it to the account
        Store.membership.playPurchases["token-7"] = "membership.total.monthly"
        // The receipt call needs the signed-in user's bearer token, so signIn must run first;
        // runBlocking waits for the suspending fetch.
        val token = runBlocking { PinkfongID.fetchAccessToken().accessToken }
        // The receipt is posted under another app id, as another device's app would post it;
        // closing the response frees the connection.
        OkHttpClient().newCall(Request.Builder().url(Store.membership.url + "api/iapreceipt/v1/register_iapreceipts/googlemarket/other.app")
            .header("Authorization", "Bearer $token")
            .post("""{"receipt_data":{"receipts":[{"iap_id":"membership.total.monthly","token":"token-7","type":"subs"}]}}""".toRequestBody("application/json".toMediaType()))
            .build()).execute().close()

        val purchase = Store.await { done ->
            MembershipManager.purchaseSubs(PurchaseParams.Google.Subs.Builder(activity).setProduct("membership.total.monthly").setCallback(done).build())
        }
        val sync = Store.await { done -> MembershipManager.sync(SyncParams.Builder().setCallback(done).build()) }

        assertEquals(Result.error(State.GoogleBillingUnavailable), purchase)
        assertEquals(Result.error(State.GoogleBillingUnavailable), sync)
        // One registration means the receipt posted above is the only one, and the failed purchase
        // and sync added none.
        assertEquals(1, Store.membership.registrations.size)
        // The one subscription yields three VSKUs; sorting makes the check independent of order.
        assertEquals(listOf("games", "songs", "total"), MembershipManager.getOwnedVSKUs().sorted())
    }
}
