/*
 * Checks token refresh against a local SignInServer. After a sign-in whose token is already due,
 * two concurrent fetches (a coroutine on IO and the callback form) must lead to a single
 * refresh_token request and agree on the new access token. The shared provider must still hold the
 * same refresh token afterwards. Once the server revokes that refresh token, a forced fetch must
 * fail and clear the login, leaving the user id at 0. idleUntil keeps the main looper running
 * while the IO work waits for AppAuth's answers.
 */
package kr.co.sysavan.pinkfongid

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class PinkfongIDTokenTest {
    companion object {
        val server = SignInServer()

        @BeforeClass @JvmStatic
        fun start() = HostApplication.metaData.putString("pid.base_url", server.url)

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun anExpiredTokenIsRefreshedOnceAndAnEndedLoginIsCleared() {
        SiblingApps.signSelf()
        PinkfongID.initialize(PinkfongIDConfig.createInstance(SSShared.appctx))
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        server.expiresIn = 30 // within AppAuth's minute of tolerance: due for a refresh at once
        PinkfongID.login(caller, 1)
        val first = signInThroughBrowser(caller, server, SignInServer.User(42, "kid@example.com")).second.accessToken
        // Kept to compare with the provider's copy later and to revoke it on the server.
        val refreshToken = PinkfongID.refreshToken!!

        // Expired: two callers at once share one refresh (the server keeps the refresh token).
        server.expiresIn = 3600
        // (AppAuth answers on the main thread, which the test keeps running.)
        var asyncResult: PinkfongID.FetchAccessTokenResult? = null
        // Started before the callback form, so the two fetches overlap and can share one refresh.
        val one = GlobalScope.async(Dispatchers.IO) { PinkfongID.fetchAccessToken() }
        PinkfongID.fetchAccessTokenAsync(callback = { asyncResult = it })
        assertTrue(idleUntil { asyncResult != null && one.isCompleted })
        val direct = runBlocking { one.await() }
        assertTrue(direct.isSuccess)
        assertNotEquals(first, direct.accessToken)
        assertEquals(direct.accessToken, asyncResult!!.accessToken)
        // A single refresh request serves both callers.
        assertEquals(1, server.tokenRequests.getValue("refresh_token").get())
        // The refresh token shared with sibling apps stays the same, because the server keeps it
        // on refresh.
        assertEquals(refreshToken, PIDAuthStateShareProvider.getSharedValue("REFRESH_TOKEN", ""))

        // Signed out elsewhere: the refresh is refused and the login is cleared.
        server.revoke(refreshToken)
        // Forced, since the current access token is an hour-long one and would otherwise be
        // returned without asking the server.
        val second = GlobalScope.async(Dispatchers.IO) { PinkfongID.fetchAccessToken(forceChangeAccessToken = true) }
        assertTrue(idleUntil { second.isCompleted })
        val refused = runBlocking { second.await() }
        assertFalse(refused.isSuccess)
        assertFalse(PinkfongID.isAuthorized())
        // The refused refresh clears the user as well as the tokens.
        assertEquals(0L, PinkfongID.userID)
    }
}
