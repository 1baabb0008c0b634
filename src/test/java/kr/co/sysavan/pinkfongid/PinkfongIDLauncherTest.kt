/*
 * Covers the activity-result launchers for Pinkfong ID against a local SignInServer: signing up,
 * backing out of sign-in and opening the profile page. The two launchers are registered while the
 * activity is only created; start and resume come after, and all later results arrive through
 * those registrations. Each sign-in goes through signInThroughBrowser, which hands the sign-in
 * activity's result back to the caller, so results collects one LoginResult per attempt. The
 * profile step relies on the login from the first step and checks that opening it made exactly one
 * token refresh.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class PinkfongIDLauncherTest {
    companion object {
        val server = SignInServer()

        @BeforeClass @JvmStatic
        fun start() = HostApplication.metaData.putString("pid.base_url", server.url)

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    @Test
    fun launchersSignUpCancelAndShowTheProfile() {
        SiblingApps.signSelf()
        PinkfongID.initialize(PinkfongIDConfig.createInstance(SSShared.appctx))
        // create() only: the launchers below must be registered before start().resume().
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val results = mutableListOf<PinkfongID.LoginResult>()
        val login = controller.get().registerPinkfongIDLoginActivityResult { results += it }
        var profileClosed = false
        val profile = controller.get().registerPinkfongIDShowProfileActivityResult { profileClosed = true }
        controller.start().resume()
        val caller = controller.get()

        // Sign-up opens the page that asks for it.
        login.launchLogin(signupFirst = true)
        // The browser is handed user 5, and the page it opened is checked for the sign-up flag.
        val (page, _) = signInThroughBrowser(caller, server, SignInServer.User(5, "new@example.com"))
        assertEquals("true", page.getQueryParameter("go_signup"))
        assertEquals(listOf(true), results.map { it.isSuccess })

        // Back from the page without signing in: cancelled.
        login.launchLogin()
        signInThroughBrowser(caller, server, null)
        // Backing out gives a failed result flagged as an auth cancellation, added after the first
        // success.
        assertTrue(!results.last().isSuccess && results.last().isAuthCancelled)

        // The profile page opens with a fresh token.
        profile.launchShowProfile()
        // Opening the profile is asynchronous; idleUntil runs until some activity has been
        // started.
        assertTrue(idleUntil { shadowOf(caller).peekNextStartedActivity() != null })
        val opened = shadowOf(caller).nextStartedActivity
        assertEquals("/androidproxy/${caller.packageName}/profile", opened.data!!.path)
        // The profile launch caused exactly one refresh_token request to the server.
        assertEquals(1, server.tokenRequests.getValue("refresh_token").get())
        assertEquals(PinkfongID.authState.accessToken, opened.data!!.getQueryParameter("token"))
        // Even a cancelled result from the profile page reaches its callback.
        shadowOf(caller).receiveResult(opened, Activity.RESULT_CANCELED, null)
        assertTrue(profileClosed)
    }
}
