/*
 * Runs the game's account calls in order against the stub servers. Each PIDWrapper call either
 * starts a trampoline activity, which the test drives as the browser or page would, or answers at
 * once. Every outcome reaches the game as one Unity message carrying the call's identifier and a
 * JSON result under "value".
 */
package kr.co.sysavan.unitywrapper

import android.app.Activity
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.Store
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class UnityAccountTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = Store.start()
    }

    @Test
    fun theGameSignsInReadsTheAccountAndSignsOut() {
        SiblingApps.signSelf()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        PIDWrapper.init()
        PIDWrapper.setupSDK(game, "a-key", 0, 0, false, "sample_android_googlemarket", true)
        // The condition never holds, so nothing ends this wait early; it gives setupSDK's queued
        // work time to finish before the first call.
        idleUntil { false }

        PIDWrapper.login(game, "login-1")
        val login = trampoline(game)
        assertTrue(signInThroughBrowser(login.get(), Store.signIn, SignInServer.User(42, "kid@example.com")).second.isSuccess)
        // nextMessage takes the single message waiting and fails if more than one came in.
        val signedIn = nextMessage()
        assertEquals("OnPIDCallback", signedIn.first)
        assertEquals("login-1", org.json.JSONObject(signedIn.second).getString("identifier"))
        assertTrue(signedIn.value().getBoolean("isSuccess"))
        // The trampoline finishes itself once it has reported.
        assertTrue(login.get().isFinishing)

        PIDWrapper.fetchUserInfo(game, "info-1")
        assertTrue(nextMessage().value().getBoolean("isSuccess"))
        PIDWrapper.performActionWithFreshTokens(game, "token-1", false)
        assertTrue(nextMessage().value().getString("accessToken").isNotEmpty())

        // The profile page, then the sign-up page, each left without doing anything
        PIDWrapper.profile(game, "profile-1")
        val profile = trampoline(game).get()
        assertTrue(idleUntil { shadowOf(profile).peekNextStartedActivity() != null })
        val page = shadowOf(profile).nextStartedActivity
        assertEquals("/androidproxy/${game.packageName}/profile", page.data!!.path)
        // Cancelling the page, as leaving it would, is reported to the game as isSuccess false.
        shadowOf(profile).receiveResult(page, Activity.RESULT_CANCELED, null)
        assertFalse(nextMessage().value().getBoolean("isSuccess"))
        PIDWrapper.signup(game, "signup-1")
        // A null user leaves the sign-in undone, so the sign-up reports failure.
        signInThroughBrowser(trampoline(game).get(), Store.signIn, null)
        assertFalse(nextMessage().value().getBoolean("isSuccess"))

        PIDWrapper.logout(game, "logout-1")
        assertEquals("OnPIDCallback", nextMessage().first)
        assertEquals(1, Store.signIn.logouts.get())
    }
}
