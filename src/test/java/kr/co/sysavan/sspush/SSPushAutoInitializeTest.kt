/*
 * Sets the manifest flag sspush.auto_initialize before the class runs. It then checks that startup
 * alone created the default channel and config, and that a later manual initializeSSPush is
 * refused with IllegalStateException. It also checks that bringing an activity up on a device
 * without Play services leaves an empty stored token.
 */
package kr.co.sysavan.sspush

import android.app.NotificationManager
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Alone in its class: it follows the process lifecycle. */
@RunWith(RobolectricTestRunner::class)
class SSPushAutoInitializeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun autoInitialize() {
            // Written into the host app's metadata in @BeforeClass, ahead of the test's app setup,
            // so the startup initializer can read it.
            HostApplication.metaData.putBoolean("sspush.auto_initialize", true)
        }
    }

    @Test
    fun theStartupInitializerSetsPushUpWhenTheManifestSaysSo() {
        val channel = SSShared.appctx.getSystemService(NotificationManager::class.java).getNotificationChannel("sspush_default")
        assertEquals("Notices", channel.name)
        assertEquals(SSPushConfig.SSPUSH_PROD_API_URL, SSPush.config.sspushApiUrl)
        assertEquals(SSPushConfig.DEFAULT_ICON_CIRCLE_COLOR_VALUE, SSPush.config.iconCircleColorValue)
        // A second initialization throws, which also shows the first one came from startup.
        assertTrue(runCatching { SSPush.initializeSSPush(SSPushConfig()) }.exceptionOrNull() is IllegalStateException)

        // In the foreground on a device without Play services: no token, and registration ends.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty string is what the test expects in place of a token when none could be fetched.
        assertEquals("", SSPushPref.getPref("fcm_device_token"))
    }
}
