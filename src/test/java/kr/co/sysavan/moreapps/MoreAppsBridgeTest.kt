/*
 * Drives the more-apps page's script bridge through page() in a single test, with a kids-lock
 * callback whose answer the test flips. It checks the host info and the unknown-method code, then
 * follows a game from not installed, through a refused and an allowed store visit, to launching
 * it. After the store visit a package-manager entry makes the game appear installed, and a pause
 * and resume of the activity must push a refreshApp message to the page. Only the two uninstalled
 * installOrLaunchApp calls may consult the lock.
 */
package kr.co.sysavan.moreapps

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Alone in its class: it needs the process's first app (the process lifecycle follows that one). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class MoreAppsBridgeTest {
    /**
     * setup() brings the activity up to resumed; the controller is kept so the test can pause and
     * resume it later.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity = controller.get()
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Adds a resolver entry for a VIEW intent on the scheme, so the package manager finds an app
     * for it. checkAppInstalled and launching both go by that lookup.
     */
    private fun installApp(uri: String, pkg: String) =
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "Main" }
        })

    @Test
    fun pageBridgeTellsTheHostAndLaunchesAppsBehindTheKidsLock() {
        // What the lock decides the next time it is asked; false runs the fail callback.
        var answer = false
        val asked = mutableListOf<String>()
        // The lock callback records the bridge method that asked and runs ok or fail according to
        // answer.
        val view = MoreApps.showMoreAppsView(activity, "https://moreapps.example/", { _, method, ok, fail ->
            asked += method
            (if (answer) ok else fail).run()
        }, null)
        val info = view.page("getHostSystemInfo", null).getJSONObject("data")
        assertEquals(listOf("googlemarket", "android", "kr.co.sysavan.sscore"), listOf(info["market"], info["os"], info["app_bundle_or_pkg"]))
        // An unknown method is answered with code -1 rather than by throwing.
        assertEquals(-1, view.page("noSuchMethod", null).getInt("code"))

        val game = JSONObject().put("url_scheme", "othergame").put("googlemarket_store_id", "com.other.game")
        assertFalse(view.page("checkAppInstalled", game).getBoolean("data"))

        // The kids lock refuses: nothing opens.
        view.page("installOrLaunchApp", game)
        // The lock was asked once and refused, so no activity may have been started.
        assertEquals(listOf("installOrLaunchApp"), asked)
        assertNull(shadowOf(activity.application).nextStartedActivity)

        // It lets the adult through once: the store page opens, and once the game is there the page hears of it.
        answer = true
        view.page("installOrLaunchApp", game)
        val store = shadowOf(activity.application).nextStartedActivity
        // The store intent carries the package as id and the utm parameters as referrer.
        assertEquals("com.other.game", store.data!!.getQueryParameter("id"))
        assertEquals("utm_source=app_sscore&utm_medium=moreapps", store.data!!.getQueryParameter("referrer"))
        installApp("othergame://", "com.other.game")
        // Leaving and coming back, with one second of main-looper time in between, is what makes
        // the page hear refreshApp.
        controller.pause()
        main.idleFor(Duration.ofSeconds(1))
        controller.resume()
        main.idle()
        assertTrue(shadowOf(view.web).lastEvaluatedJavascript.startsWith("window._handleMessageFromNative({\"method\":\"refreshApp\""))

        // Installed now: launched, and the kids lock is not asked again.
        assertTrue(view.page("checkAppInstalled", game).getBoolean("data"))
        view.page("installOrLaunchApp", game)
        assertEquals("othergame://", shadowOf(activity.application).nextStartedActivity.dataString)
        view.page("openUrl", "https://www.example.com/event")
        assertEquals("https://www.example.com/event", shadowOf(activity.application).nextStartedActivity.dataString)
        // Only the two installOrLaunchApp calls made while the game was missing went through the
        // lock; launching the installed game and openUrl did not ask.
        assertEquals(2, asked.size)
    }
}
