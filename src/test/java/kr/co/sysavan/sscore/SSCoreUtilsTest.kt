/*
 * Checks SSCoreUtils helpers. Plain http links are upgraded to https except on the CMS host, and a
 * large mdpi screen counts as a pad. Permission checks follow the shadow's grants, and the app
 * settings page opens for this package.
 */
package kr.co.sysavan.sscore

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SSCoreUtilsTest {
    @Test
    fun plainHttpIsUpgradedExceptForTheCmsHost() {
        // Only the scheme changes; host, path and query are kept.
        assertEquals("https://a.example/x?y=1", SSCoreUtils.getSecureUrlFrom("http://a.example/x?y=1"))
        assertEquals("http://cms.vendor.example/x", SSCoreUtils.getSecureUrlFrom("http://cms.vendor.example/x"))
        // Schemes other than http pass through untouched.
        assertEquals("file:///android_asset/a.png", SSCoreUtils.getSecureUrlFrom("file:///android_asset/a.png"))
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-mdpi")
    fun aLargeScreenIsATablet() {
        assertTrue(SSCoreUtils.isPadSize())
        assertEquals(20, SSCoreUtils.dpToPx(20f))
    }

    @Test
    fun permissionsAndTheAppSettingsPage() {
        assertFalse(SSCoreUtils.hasPermission(Manifest.permission.CAMERA))
        // Granting through the shadow is what flips hasPermission.
        shadowOf(SSShared.appctx).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(SSCoreUtils.hasPermission(Manifest.permission.CAMERA))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SSCoreUtils.moveToSystemAppSettings(activity)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        // The data URI is "package:" followed by this app's package name.
        assertEquals("package:kr.co.sysavan.sscore", settings.dataString)
    }
}
