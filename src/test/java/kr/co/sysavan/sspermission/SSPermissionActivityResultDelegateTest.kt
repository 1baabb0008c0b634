/*
 * Tests the permission delegate registered on an activity after it is created and before it
 * starts. The results show CAMERA as the required permission and POST_NOTIFICATIONS as the
 * optional one read from resources. Under Korean law a popup lists them first and only the
 * required one is then requested; otherwise the request goes out directly and a denied required
 * permission is asked again. Each SSPermissionResult is collected from the callback, and
 * answerPermissionRequest answers the pending request, granting only the permissions it names.
 */
package kr.co.sysavan.sspermission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.host.answerPermissionRequest
import kr.co.sysavan.sscore.SSCore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SSPermissionActivityResultDelegateTest {
    /**
     * Only created here, so the delegate can be registered before start() starts and resumes the
     * activity.
     */
    private val screen = Robolectric.buildActivity(AppCompatActivity::class.java).create()
    private val activity = screen.get()
    private val delegate = activity.registerSSPermissionActivityResultDelegate()
    private val results = mutableListOf<SSPermissionResult>()
    private val callback = object : SSPermissionCallback {
        override fun onRequestPermissionsCallback(result: SSPermissionResult) { results += result }
    }
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        screen.start().resume()
        // The camera rationale is turned on for every test.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
    }

    /**
     * Lists the permissions of the most recent system request.
     */
    private fun requested() = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()

    @Test
    fun underKoreanLawThePopupExplainsFirstThenOnlyRequiredOnesAreAsked() {
        SSCore.isUnderKoreaLaw = true
        delegate.showPermissionDialogIfNeed(SSPermissionParam.fromResources(activity), callback = callback)
        main.idle()

        val popup = ShadowDialog.getLatestDialog() as SSPermissionPopupDialog
        // Required: title and camera; optional: title, notifications and its description; the notice.
        assertEquals(6, popup.findViewById<RecyclerView>(R.id.recyclerview)!!.adapter!!.itemCount)
        // Pressing confirm closes the popup and sends the system request.
        popup.findViewById<android.view.View>(R.id.confirm)!!.performClick()
        main.idle()
        assertFalse(popup.isShowing)

        assertEquals(listOf(CAMERA), requested())
        answerPermissionRequest(activity, CAMERA)
        // The optional permission was not asked for, and is reported as denied.
        assertEquals(listOf(SSPermissionResult(emptyList(), listOf(POST_NOTIFICATIONS))), results)
        // Once answered, the popup is no longer needed.
        assertFalse(SSPermissionManager.needShowPermissonDialog())
    }

    @Test
    fun optionalPermissionsAreAskedOnceAndTheirDenialOnlyReported() {
        // With CAMERA already granted, only the optional permission is requested.
        shadowOf(activity.application).grantPermissions(CAMERA)
        delegate.requestPermissionsAsync(SSPermissionParam.fromResources(activity), callback)
        main.idle()
        assertEquals(listOf(POST_NOTIFICATIONS), requested())
        // Granting nothing denies the optional permission, yet the activity keeps running.
        answerPermissionRequest(activity)
        assertEquals(listOf(POST_NOTIFICATIONS), results.single().deniedOptionalPermissions)
        assertTrue(results.single().allRequiredPermissionsAllowed)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withoutKoreanLawThereIsNoPopupAndARequiredDenialIsAskedAgain() {
        SSCore.isUnderKoreaLaw = false
        delegate.showPermissionDialogIfNeed(SSPermissionParam.fromResources(activity), callback = callback)
        main.idle()
        // No popup was shown at all.
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The first answer grants nothing, so the required CAMERA is asked for again, and granting
        // it ends with one result.
        answerPermissionRequest(activity)
        assertEquals(listOf(CAMERA), requested())
        answerPermissionRequest(activity, CAMERA)
        assertTrue(results.single().allRequiredPermissionsAllowed)
    }
}
