/*
 * Runs the sample screens under Robolectric and checks what each does on its own once set up. The
 * plain sample prompts for CAMERA and stays open when it is granted. The dialog sample finishes
 * after a permanent refusal and the quit button. The popup sample shows SSPermissionPopupDialog
 * until its confirm view is clicked.
 */
package kr.co.sysavan.sspermission

import android.Manifest.permission.CAMERA
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.host.answerPermissionRequest
import kr.co.sysavan.sspermission.samples.SampleDialog
import kr.co.sysavan.sspermission.samples.SamplePermissionActivity
import kr.co.sysavan.sspermission.samples.SamplePermissionActivityWithDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SamplesTest {
    /**
     * Idled after setup so the samples' posted permission requests reach the shadow before it is
     * read.
     */
    private val main = shadowOf(Looper.getMainLooper())

    @Test
    fun samplePermissionActivityAsksForTheRequiredPermission() {
        val sample = Robolectric.buildActivity(SamplePermissionActivity::class.java).setup().get()
        main.idle()
        assertEquals(listOf(CAMERA), shadowOf(sample).lastRequestedPermission.requestedPermissions.toList())
        // Granting CAMERA is expected to leave the sample open.
        answerPermissionRequest(sample, CAMERA)
        assertFalse(sample.isFinishing)
    }

    @Test
    fun sampleWithDialogFinishesWhenTheRequiredPermissionIsRefused() {
        val sample = Robolectric.buildActivity(SamplePermissionActivityWithDialog::class.java).setup().get()
        main.idle()
        // CAMERA is refused and no rationale is set for it, so the latest dialog should be the
        // settings offer.
        answerPermissionRequest(sample)
        // Refused for good: the settings are offered, and the user quits.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        main.idle()
        assertTrue(sample.isFinishing)
    }

    @Test
    fun sampleDialogShowsThePopupUntilConfirmed() {
        Robolectric.buildActivity(SampleDialog::class.java).setup()
        // No looper idling is done here, so the popup must already be showing once setup returns.
        val popup = ShadowDialog.getLatestDialog() as SSPermissionPopupDialog
        assertTrue(popup.isShowing)
        // The popup's own confirm view, looked up by id, is expected to dismiss it.
        popup.findViewById<View>(R.id.confirm)!!.performClick()
        assertFalse(popup.isShowing)
    }
}
