package net.openid.appauth

import android.content.Context
import android.content.pm.PackageManager

import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher
import net.openid.appauth.browser.BrowserSelector

object BrowserSelectorForAvoidBug {
    /**
     * Returns the descriptions of all available browsers, both custom tab
     * browsers, and full browsers.
     *
     * @param context the application context to use for package manager access.
     */
    @JvmStatic
    fun getAllBrowsers(context: Context): List<BrowserDescriptor> {
        return BrowserSelector.getAllBrowsers(context).filterNot {
            // Skip the WebView shell and the Android TV framework stubs.
            it.packageName == "org.chromium.webview_shell"
                    || it.packageName == "com.google.android.tv.frameworkpackagestubs"
        }.run {
            if (SSCoreUtils.isRunningOnAndroidTV()) {
                // On Android TV only custom tab browsers are kept.
                filter {
                    it.useCustomTab
                }
            } else {
                this
            }
        }.ifEmpty {
            // Fall back to this app's own package as a non custom tab browser.
            val packageManager = context.packageManager
            val packageName = context.packageName
            // Signatures are read because a browser descriptor is built from package info.
            val packageInfo = packageManager.getPackageInfoCompat(
                    packageName, PackageManager.GET_SIGNATURES
            )
            listOf(BrowserDescriptor(packageInfo, false))
        }
    }

    /**
     * Picks the first matching custom tab browser, otherwise the first matching full browser.
     */
    @JvmStatic
    fun select(context: Context, browserMatcher: BrowserMatcher): BrowserDescriptor? {
        var fullBrowserDescriptor: BrowserDescriptor? = null
        // Order of the list decides ties: earlier entries win in each group.
        for (descriptor in getAllBrowsers(context)) {
            if (!browserMatcher.matches(descriptor)) {
                continue
            }
            if (descriptor.useCustomTab) {
                return descriptor
            } else if (fullBrowserDescriptor == null) {
                fullBrowserDescriptor = descriptor
            }
        }
        // Null when no browser passes the matcher.
        return fullBrowserDescriptor
    }
}
