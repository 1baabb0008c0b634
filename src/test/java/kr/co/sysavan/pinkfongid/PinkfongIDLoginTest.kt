/*
 * Follows one user through a whole session: initialize, log in through the browser, read the token
 * and user info, then log out. After sign-in, both the userID and email properties and the value
 * of userStateFlow must reflect user 42. A token that is not yet due for refresh is returned as it
 * is, and the user info fetch uses it. Logout makes exactly one logout request to the server and
 * resets the user to id 0 with an empty email.
 */
package kr.co.sysavan.pinkfongid

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.sscore.SSShared
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class PinkfongIDLoginTest {
    companion object {
        val server = SignInServer()
        val user = SignInServer.User(42, "kid@example.com")

        @BeforeClass @JvmStatic
        fun start() = HostApplication.metaData.putString("pid.base_url", server.url)

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    @Test
    fun signInFetchAndSignOut() = runBlocking {
        SiblingApps.signSelf()
        PinkfongID.initialize(PinkfongIDConfig.createInstance(SSShared.appctx))
        assertFalse(PinkfongID.isAuthorized())
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        // Starts the sign-in activity from caller; signInThroughBrowser then picks it up and
        // completes it as user.
        PinkfongID.login(caller, 7)
        val result = signInThroughBrowser(caller, server, user).second
        assertTrue(result.isSuccess)
        assertTrue(PinkfongID.isAuthorized())
        assertEquals(42L to "kid@example.com", PinkfongID.userID to PinkfongID.userEmail)
        assertEquals(PinkfongID.UserState(true, 42, "kid@example.com"), PinkfongID.userStateFlow.value)

        // The token is kept until it needs refreshing; the user info is read with it.
        assertEquals(result.accessToken, PinkfongID.fetchAccessToken().accessToken)
        assertEquals("kid@example.com", JSONObject(PinkfongID.fetchUserInfo().rawJson!!).getString("email"))

        PinkfongID.logout()
        // Logout reaches the server exactly once.
        assertEquals(1, server.logouts.get())
        assertFalse(PinkfongID.isAuthorized())
        assertEquals(0L to "", PinkfongID.userID to PinkfongID.userEmail)
    }
}
