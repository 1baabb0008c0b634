/*
 * Checks the more-apps overlay on an AppCompatActivity: it is added on top of the content view and
 * loads the start URL with utm parameters. It can close through its button, the back key, a
 * closePage call from the page, or cancellation of the suspending form's coroutine. Load errors in
 * the main frame swap in a retry layout, and the deprecated MoreAppsActivity passes the page's
 * next action back as its result. Page calls go through page(), and the main looper is idled so
 * that posted work has run before each assertion.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kr.co.sysavan.sscore"])
class MoreAppsTest {
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * A getter rather than a stored value, so that each use sees the content view's children as
     * they are now.
     */
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)
    private val main = shadowOf(Looper.getMainLooper())

    @Test
    fun overlayLoadsTheStartUrlAndClosesWithItsButtonOrBack() {
        val closed = mutableListOf<MoreAppsNextActionData?>()
        // The callback's second argument is the page's next action; closed records one entry for
        // each close.
        val view = MoreApps.showMoreAppsView(activity, "https://moreapps.example/") { _, next -> closed += next }
        // The overlay is the last child of the content view, so it is drawn above everything else.
        assertEquals(view, content.getChildAt(content.childCount - 1))
        assertEquals("https://moreapps.example/?utm_source=app_sscore&utm_medium=app_googlemarket", shadowOf(view.web).lastLoadedUrl)

        view.findViewById<View>(R.id.close).performClick()
        main.idle()
        // Closing with the button gives no next action, so null is recorded and the view is
        // removed.
        assertEquals(listOf<MoreAppsNextActionData?>(null), closed)
        assertNull(view.parent)

        val again = MoreApps.showMoreAppsView(activity, "https://moreapps.example/") { _, next -> closed += next }
        main.idle()
        // A full back press (down, then up) closes the second overlay, bringing the count to two.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        main.idle()
        assertEquals(2, closed.size)
        assertNull(again.parent)
    }

    @Test
    fun suspendingFormReturnsThePagesNextActionAndCancelDismisses() {
        // The suspending form runs on the Main dispatcher, so main.idle() runs it until it
        // suspends with the overlay showing.
        val result = CoroutineScope(Dispatchers.Main).async { MoreApps.showMoreAppsView(activity, "https://moreapps.example/", null) }
        main.idle()
        val view = content.getChildAt(content.childCount - 1) as MoreAppsView
        // closePage with an action answers true and resumes the coroutine with that action.
        // getCompleted would throw if the result had not yet been delivered.
        assertTrue(view.page("closePage", JSONObject().put("action", "openMembershipPage")).getBoolean("data"))
        assertTrue(result.getCompleted()!!.isOpenMembershipPageAction())
        assertNull(view.parent)

        val cancelled = CoroutineScope(Dispatchers.Main).async { MoreApps.showMoreAppsView(activity, "https://moreapps.example/", null) }
        main.idle()
        val second = content.getChildAt(content.childCount - 1) as MoreAppsView
        // Cancelling the waiting coroutine removes its overlay; main.idle() lets the removal run.
        cancelled.cancel()
        main.idle()
        assertNull(second.parent)
    }

    @Test
    fun aLoadErrorShowsTheRetryPage() {
        val view = MoreApps.showMoreAppsView(activity, "https://moreapps.example/")
        val client = shadowOf(view.web).webViewClient
        val error = view.findViewById<View>(R.id.network_error_layout)
        assertEquals(View.GONE, error.visibility)
        val noNetwork = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "no network"
        }

        // Only the page itself failing shows the retry page, not one of its images
        client.onReceivedError(view.web, MainFrameRequest(Uri.parse(view.startUrl + "icon.png"), mainFrame = false), noNetwork)
        assertEquals(View.GONE, error.visibility)
        client.onReceivedError(view.web, MainFrameRequest(Uri.parse(view.startUrl)), noNetwork)
        assertEquals(View.VISIBLE, error.visibility)
        // On a main-frame error the WebView is sent to about:blank, so the failed page is not left
        // showing under the retry layout.
        assertEquals("about:blank", shadowOf(view.web).lastLoadedUrl)
        view.findViewById<View>(R.id.retry).performClick()
        // Retry reloads startUrl. The layout stays visible until the page actually starts loading,
        // which the next call simulates.
        assertEquals(view.startUrl, shadowOf(view.web).lastLoadedUrl)
        client.onPageStarted(view.web, view.startUrl, null)
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedActivityReturnsTheNextAction() {
        // The deprecated activity puts its MoreAppsView as the first child of its content view as
        // soon as it is set up.
        val host = Robolectric.buildActivity(MoreAppsActivity::class.java).setup().get()
        val view = host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as MoreAppsView
        // Here the data is the action name as a plain string rather than an object; the activity
        // still finishes with RESULT_OK and a nextAction bundle.
        view.page("closePage", "openMembershipPage")
        assertTrue(host.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
        assertEquals("openMembershipPage", shadowOf(host).resultIntent.getBundleExtra("nextAction")!!.getString("action"))
    }

    /**
     * A minimal WebResourceRequest. Only the URL and isForMainFrame vary; the other members return
     * fixed values.
     */
    private class MainFrameRequest(private val uri: Uri, private val mainFrame: Boolean = true) : WebResourceRequest {
        override fun getUrl() = uri
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
