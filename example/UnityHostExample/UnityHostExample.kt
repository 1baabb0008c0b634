package example

import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.pinkfongid.membership.Store
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import kr.co.sysavan.unitywrapper.GameActivity
import kr.co.sysavan.unitywrapper.PIDWrapper
import kr.co.sysavan.unitywrapper.nextMessage
import kr.co.sysavan.unitywrapper.trampoline
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.SignInServer

/**
 * A Unity game's part, under Robolectric: its activity calls PIDWrapper's static methods in the
 * order a game does. Every answer goes to the game through UnitySendMessage, which the UnityPlayer
 * stand-in prints. The sign-in and membership servers are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    companion object {
        @BeforeClass @JvmStatic
        fun startServers() = Store.start()
    }

    @Test
    fun run() {
        SiblingApps.signSelf()
        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        PIDWrapper.init()
        // Uses the cms id from the manifest meta-data, or the sample id when there is none.
        PIDWrapper.setupSDK(game, "the-game's-play-key", 0, 0, false, HostApplication.metaData.getString("sscore.cms_id") ?: "sample_android_googlemarket", true)
        idleUntil { false }

        PIDWrapper.login(game, "login")
        signInThroughBrowser(trampoline(game).get(), Store.signIn, SignInServer.User(7, "player@example.com"))
        // Each nextMessage waits for the UnitySendMessage answer to the call before it, so the
        // calls go out one at a time.
        nextMessage()
        PIDWrapper.getVSKUS(game, "vskus")
        nextMessage()
        PIDWrapper.syncSDK(game, "sync")
        nextMessage()
        PIDWrapper.showKidsLock(game, "kidslock")
        // The kids lock can only be answered once its dialog is showing.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        Store.answerKidsLock(rightly = true)
        nextMessage()
        PIDWrapper.logout(game, "logout")
        nextMessage()
    }
}
