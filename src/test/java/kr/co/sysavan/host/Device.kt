package kr.co.sysavan.host

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Context
import android.content.IntentFilter
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.Uri
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Other apps on the test device: installed packages, signing certificates and their providers. */
object SiblingApps {
    /**
     * Two distinct certificates: after signSelf the first matches the app's own, the second never
     * does.
     */
    val MAKER_SIGNATURE = Signature("0a0b0c0d")
    val OTHER_SIGNATURE = Signature("01020304")

    private val pm get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    fun signSelf(signature: Signature = MAKER_SIGNATURE) {
        val app = RuntimeEnvironment.getApplication()
        // Both the signing info and the deprecated signatures are set, so code reading either API
        // sees the same certificate.
        pm.getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = signingInfo(signature)
            @Suppress("DEPRECATION")
            signatures = arrayOf(signature)
        }
    }

    /** Installs [pkg], answering [action] with a provider at [authority] that serves [values]. */
    fun install(pkg: String, signature: Signature, values: Map<String, Any>, action: String = "kr.co.sysavan.action.SSIPDP", authority: String = "$pkg.ssipdp") {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            signingInfo = signingInfo(signature)
        })
        // Makes the package answer queries for the action; the activity name need not exist.
        pm.addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Filter" }
        })
        // Queries to authority now reach this provider instance with the given values.
        ShadowContentResolver.registerProviderInternal(authority, KeyValueProvider(values))
    }

    private fun signingInfo(signature: Signature) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(signature))
    }

    /** A sibling's provider: the key/value rows it shares, all or by key. */
    private class KeyValueProvider(private val values: Map<String, Any>) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("k", "v")).apply {
                // The key is the second path segment (authority/x/key); with fewer segments every
                // row is returned.
                val key = uri.pathSegments.getOrNull(1)
                // An unknown key gives an empty cursor, not null.
                values.filterKeys { key == null || it == key }.forEach { (k, v) -> addRow(arrayOf(k, v)) }
            }
        override fun getType(uri: Uri): String? = null
        /**
         * Read-only: writes change nothing and report nothing done.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}

/** Runs the main looper and waits, up to [seconds], until [done] holds. */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    // Counted in real sleeps: under Robolectric the clock only moves when a test moves it.
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        // 50 rounds of 20 ms per second: the default 10 s is 500 rounds.
        Thread.sleep(20)
    }
    // One last check after the final sleep.
    return done()
}

/**
 * Brings the device's default network up, validated, as the system reports it to the callbacks
 * that are registered (SSNetworkState registers its own while the app is in the foreground).
 */
fun connectValidatedNetwork() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // The !! fails if a test has taken the default network away.
    val network = cm.activeNetwork!!
    shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { nc ->
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED).forEach { shadowOf(nc).addCapability(it) }
    })
    // Only callbacks registered at this moment hear of the network.
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
}

/**
 * The system's permission dialog: answers the last request that [activity] made, granting
 * [granted] and denying the rest.
 */
fun answerPermissionRequest(activity: Activity, vararg granted: String) {
    val request = shadowOf(activity).lastRequestedPermission
    // Granted first, so permission checks in the result callback agree with the results.
    if (granted.isNotEmpty()) shadowOf(activity.application).grantPermissions(*granted)
    // Results follow the order of the requested permissions.
    val results = request.requestedPermissions.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    // Delivered as the system does, which also ends the activity's pending request.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()))
    // Runs what the result delivery posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Makes [activity] the host app's launcher activity, the one its launch intent opens. */
fun addLauncher(activity: Class<out Activity>) {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, activity)
    // The activity must be known before a filter is added to it.
    shadowOf(app.packageManager).addActivityIfNotPresent(component)
    shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/**
 * A device with Google Play services, which Robolectric's has not: GoogleApiAvailability says they
 * are there. Use with @Config(instrumentedPackages = ["com.google.android.gms.common"],
 * shadows = [PlayServicesDevice::class]).
 */
@Implements(GoogleApiAvailability::class)
class PlayServicesDevice {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
