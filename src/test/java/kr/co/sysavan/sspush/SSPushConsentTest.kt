/*
 * Follows registerPushNotificationAsync for a user under Korean law. The notification permission
 * is asked in the helper activity, then the ad consent dialog, then a dialog reporting the choice,
 * and the completion callback comes after them. The test grants POST_NOTIFICATIONS, refuses the
 * consent with the negative button and confirms the follow-up dialog. It then checks that ads are
 * not allowed and that the ad request should not be shown again.
 */
package kr.co.sysavan.sspush

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import kr.co.sysavan.host.answerPermissionRequest
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sspermission.PermissionHelperActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Alone in its class: the permission helper activity follows the process's first app. */
@RunWith(RobolectricTestRunner::class)
class SSPushConsentTest {
    /**
     * Reads the latest AlertDialog's message before clicking the given button, since the click
     * dismisses it, then idles the looper so the next step runs.
     */
    private fun answer(button: Int): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    @Test
    fun theNotificationPermissionThenTheAdConsentAreAsked() {
        SSPush.initializeSSPush(SSPushConfig())
        // Set before registering, so the ad consent step is part of the flow.
        SSCore.isUnderKoreaLaw = true
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        var done = false
        SSPush.registerPushNotificationAsync(caller.get(), callback = object : SSPush.RegisterPushNotificationAsyncCallback {
            override fun onRegisterPushNotificationAsyncComplete() { done = true }
        })
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(caller.get()).nextStartedActivity
        caller.pause()
        // Built from the intent the caller started, as the system would start it.
        val helper = Robolectric.buildActivity(PermissionHelperActivity::class.java, started).setup()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(helper.get()).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionRequest(helper.get(), POST_NOTIFICATIONS)
        helper.pause().stop().destroy()
        caller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Allowed: the ad consent is asked (and refused), then the choice is shown.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The second dialog's message must end with the refusal wording.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).endsWith("거부하셨습니다."))
        assertTrue(idleUntil { done })
        assertFalse(SSPush.isAdAllowed())
        assertFalse(SSPush.shouldShowRequestADAllowed())
    }
}
