/*
 * Opens a URL in a Custom Tab, preferring Chrome when it is installed. Callers use the companion
 * functions: an optional kids-lock gate, then start. start either launches directly or routes
 * through this activity, which launches the URL from its intent extra and finishes at once. If the
 * Custom Tab launch throws, the URL is handed to the generic Uri launch extension instead.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.launch

class CustomTabWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no "url" extra nothing is launched, but the activity still finishes.
        intent.getStringExtra("url")?.let { url ->
            launchCustomTabWeb(url, this)
        }

        finish()
    }

    companion object {
        private const val chrome = "com.android.chrome"

        fun showKidsLockAndStart(url: String, activity: Activity? = null) {
            // The supplied activity is preferred, then the lifecycle's current one; if both are
            // null, the call does nothing.
            val currentActivity = activity ?: SSActivityLifeCycle.currentActivity ?: return

            // start runs only from the callback passed to KidsLock, so the URL opens only through
            // that path.
            KidsLock(currentActivity, {
                start(url, currentActivity)
            }, null).show()
        }

        fun start(url: String, activity: Activity? = null, useMiddleActivity: Boolean = false) {
            val act = activity ?: SSActivityLifeCycle.currentActivity ?: return

            // With useMiddleActivity the launch happens inside a fresh CustomTabWebActivity, which
            // closes itself right after launching.
            if (useMiddleActivity) {
                act.startActivity(Intent(act, CustomTabWebActivity::class.java).putExtra("url", url))
            } else {
                launchCustomTabWeb(url, act)
            }
        }

        private fun launchCustomTabWeb(url: String, activity: Activity): Result<Unit> {
            val builder = CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            val customTabsIntent = builder.build()

            val parseUri = Uri.parse(url)

            val packageManager = SSShared.appctx.packageManager
            // Chrome is pinned only when it has a launch intent; otherwise the system picks the
            // Custom Tabs provider.
            val launchable = packageManager.getLaunchIntentForPackage(chrome) != null
            if (launchable) {
                customTabsIntent.intent.setPackage(chrome)
            }

            // The returned Result still holds the Custom Tab failure even when the fallback launch
            // succeeds.
            val customTabResult = runCatching { customTabsIntent.launchUrl(activity, parseUri) }
            customTabResult.exceptionOrNull()?.also {
                // custom tab 오류
                runCatching { Uri.parse(url).launch() }
            }
            return customTabResult
        }
    }
}
