/*
 * Checks a required permission refused with no rationale. A dialog offers the app's settings, and
 * the deferred from requestPermissions completes once the user is back. PermissionActivity hosts
 * the request itself (useHelperActivity = false), so the prompts, the alert and the settings
 * intent all belong to one activity. The first round goes to the settings and grants CAMERA there
 * by hand, and the test expects it to end allowed with the activity still open. The second round
 * refuses and clicks the negative button, and the test expects CAMERA among the denied and the
 * activity finishing.
 */
package kr.co.sysavan.sspermission

import android.Manifest.permission.CAMERA
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kr.co.sysavan.host.answerPermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Alone in its class: the trip to the settings follows the process lifecycle of its first app. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SSPermissionSettingsTest {
    /**
     * Shadow of the main looper. It is idled after each step so posted work and coroutines on
     * Dispatchers.Main can run.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Returns the latest dialog as an AlertDialog and fails the test at once if it is not showing.
     */
    private fun settingsAlert() = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    @Test
    fun permanentlyDeniedRequiredPermissionsOfferTheSettingsThenQuit() {
        // PermissionActivity hands the system's answers on to SSPermissionManager.
        @Suppress("DEPRECATION")
        val screen = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val activity = screen.get()
        val param = SSPermissionParam(activity, mutableListOf(CAMERA), useHelperActivity = false)

        // Denied for good: the user is offered the app's settings, allows it there and comes back.
        val first = CoroutineScope(Dispatchers.Main).async { SSPermissionManager.requestPermissions(param) }
        main.idle()
        answerPermissionRequest(activity)
        settingsAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.idle()
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
        screen.pause().stop()
        main.idleFor(Duration.ofSeconds(1))
        // The grant is made while the activity is stopped, as if in the settings screen, so the
        // answer reaches the manager through the restart and resume that follow.
        shadowOf(activity.application).grantPermissions(CAMERA)
        screen.restart().start().resume()
        main.idle()
        assertTrue(first.getCompleted().allRequiredPermissionsAllowed)
        assertFalse(activity.isFinishing)

        // Denied for good again, and the user quits: the app exits.
        shadowOf(activity.application).denyPermissions(CAMERA)
        val second = CoroutineScope(Dispatchers.Main).async { SSPermissionManager.requestPermissions(param) }
        main.idle()
        answerPermissionRequest(activity)
        // The negative button is the quit choice, expected to complete the request with CAMERA
        // denied and to finish the activity.
        settingsAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        main.idle()
        assertEquals(listOf(CAMERA), second.getCompleted().deniedRequiredPermissions)
        assertTrue(activity.isFinishing)
    }
}
