/*
 * Sets the SDK up for a store other than Google Play, in test mode. It then checks that, with no
 * such store on the device, a sync's failure reaches the game as an error code while a product
 * query still answers.
 */
package kr.co.sysavan.unitywrapper

import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.Store
import kr.co.sysavan.pinkfongid.membership.data.State
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnitySetupTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun anotherStoresSetupTakesTheTestFlagAndErrorsReachTheGame() {
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // Where the other tests pass 0, this passes 1, and the setup chooses Amazon with the test
        // flag on.
        PIDWrapper.setupSDK(game, "", 1, 0, true, "sample_android_googlemarket", false)
        // Nothing can end this wait early, so setupSDK's queued work finishes before the checks.
        idleUntil { false }
        assertEquals(Config.Market.Amazon(true), MembershipManager.config.market)
        assertTrue(MembershipManager.isTest)

        // No store on this device: the game hears the error's code
        PIDWrapper.syncSDK(game, "sync-1")
        val error = nextMessage()
        assertEquals("OnMembershipCallbackError", error.first)
        assertEquals("sync-1", JSONObject(error.second).getString("identifier"))
        assertEquals(State.GoogleBillingUnavailable.code, error.value().getInt("errorCode"))
        PIDWrapper.getVSKUS(game, "vskus-1")
        // The error does not stop getVSKUS: it answers with an empty list.
        assertEquals("OnMembershipCallback" to "[]", nextMessage().let { it.first to JSONObject(it.second).getString("value") })
    }
}
