/*
 * Drives SSNetworkState through the ConnectivityManager callbacks it registers once an activity
 * brings the process to the foreground. The test feeds those callbacks capability sets by hand and
 * polls with idleUntil, since the state changes are reported with a delay. Only a network whose
 * capabilities include VALIDATED counts as connected, and a lost network counts as disconnected.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import kr.co.sysavan.host.connectValidatedNetwork
import kr.co.sysavan.host.idleUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SSNetworkStateTest {
    /**
     * The shadow instance starts with no capabilities, so the result holds only the flags passed
     * in.
     */
    private fun capabilities(vararg caps: Int): NetworkCapabilities =
        ShadowNetworkCapabilities.newInstance().also { nc -> caps.forEach { shadowOf(nc).addCapability(it) } }

    @Test
    fun onlyAValidatedDefaultNetworkCountsAsConnected() {
        val cm = SSShared.appctx.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        // The process comes to the foreground: SSNetworkState follows the default network.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Read after setup, because the callbacks are registered only once the activity is in the
        // foreground.
        val callbacks = shadowOf(cm).networkCallbacks
        assertTrue(callbacks.isNotEmpty())

        connectValidatedNetwork()
        assertTrue(idleUntil { SSNetworkState.isNetworkConnected() })

        // Connected to a network that is not validated: not connected (reported a second late).
        callbacks.forEach { it.onCapabilitiesChanged(network, capabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_SUSPENDED)) }
        // Polled rather than read at once, because the change is reported late.
        assertTrue(idleUntil { !SSNetworkState.isNetworkConnected() })
        assertFalse(SSNetworkState.isMeteredNetwork())

        // Adding VALIDATED to the same set makes the network count as connected again.
        callbacks.forEach { it.onCapabilitiesChanged(network, capabilities(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED)) }
        assertTrue(idleUntil { SSNetworkState.isNetworkConnected() })
        callbacks.forEach { it.onLost(network) }
        // The loss is reported through the callbacks and also cleared in the shadow, so that both
        // the callbacks and a direct query of the manager find no network.
        shadowOf(cm).setNetworkCapabilities(network, null)
        assertTrue(idleUntil { !SSNetworkState.isNetworkConnected() })
    }
}
