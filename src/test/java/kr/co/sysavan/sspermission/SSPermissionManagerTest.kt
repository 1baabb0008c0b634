/*
 * Drives a permission request through the helper activity under Robolectric. The caller asks
 * asynchronously, and the test builds the helper from the very intent the caller started. It
 * answers each system prompt by hand and then checks the one result handed to the callback. The
 * caller is paused while the helper is in front and resumed after the helper is destroyed, as in a
 * real activity switch. The main looper is idled after steps so posted work runs.
 */
package kr.co.sysavan.sspermission

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import java.time.Duration
import kr.co.sysavan.host.answerPermissionRequest
import kr.co.sysavan.host.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alone in its class: the helper activity follows the process's first app. */
@RunWith(RobolectricTestRunner::class)
class SSPermissionManagerTest {
    @Test
    fun requiredPermissionsAreAskedUntilGrantedAndOptionalOnesOnce() {
        val caller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // Collects each callback result, so the final check can prove exactly one was delivered.
        val results = mutableListOf<SSPermissionResult>()
        SSPermissionManager.requestPermissionsAsync(SSPermissionParam.fromResources(caller.get()), object : SSPermissionCallback {
            override fun onRequestPermissionsCallback(result: SSPermissionResult) { results += result }
        })
        shadowOf(Looper.getMainLooper()).idle()

        // The request runs in the helper activity, in front of the caller.
        val started = shadowOf(caller.get()).nextStartedActivity
        assertEquals(PermissionHelperActivity::class.java.name, started.component!!.className)
        caller.pause()
        val helper = Robolectric.buildActivity(PermissionHelperActivity::class.java, started).setup()
        // Makes the shadow report that a rationale may be shown for CAMERA, the case the comments
        // below call "may be asked again", so a refusal should bring a second CAMERA prompt.
        shadowOf(helper.get().packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)

        // Denied once (the user may be asked again): asked again.
        assertEquals(listOf(CAMERA), shadowOf(helper.get()).lastRequestedPermission.requestedPermissions.toList())
        // Called with no permission named, which this test uses as a refusal of the prompt.
        answerPermissionRequest(helper.get())
        val again = shadowOf(helper.get()).lastRequestedPermission
        assertEquals(listOf(CAMERA), again.requestedPermissions.toList())
        answerPermissionRequest(helper.get(), CAMERA)
        // Then the optional one, once.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(helper.get()).lastRequestedPermission.requestedPermissions.toList())
        answerPermissionRequest(helper.get())
        assertTrue(helper.get().isFinishing)
        helper.pause().stop().destroy()
        caller.resume()
        // The extra second of idle time lets delayed work posted around the resume run before the
        // result is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertTrue(idleUntil { results.isNotEmpty() })
        // The expected result holds an empty first list and the refused optional
        // POST_NOTIFICATIONS in the second; the granted CAMERA is in neither.
        assertEquals(SSPermissionResult(emptyList(), listOf(POST_NOTIFICATIONS)), results.single())
        assertTrue(results.single().allRequiredPermissionsAllowed)
    }
}
