/*
 * Builds the sign-in server endpoints from one base URL and the app's package name. The companion
 * picks the base URL: the app meta-data override if it is set, else the production or test
 * constant. The constructor reads the host app's manifest meta-data for the package name used in
 * the redirect path. Every endpoint URI is set in init, but each stays a var that a caller can
 * replace.
 */
package kr.co.sysavan.pinkfongid

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import kr.co.sysavan.sscore.SSShared
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.browser.BrowserMatcher

class PinkfongIDConfig(context: Context, baseUrl: String) {
    companion object {
        const val BASEURL_PRODUCTION = "https://auth.example"
        const val BASEURL_TEST = "https://auth-test.example"

        fun createInstance(context: Context): PinkfongIDConfig {
            return PinkfongIDConfig(context, baseUrlSetting() ?: BASEURL_PRODUCTION)
        }

        fun createInstanceForTest(context: Context): PinkfongIDConfig {
            return PinkfongIDConfig(context, baseUrlSetting() ?: BASEURL_TEST)
        }

        /** The meta-data "pid.base_url" points sign-in at another server (one on this machine). */
        private fun baseUrlSetting(): String? = SSShared.appMetaData.getString("pid.base_url")
    }

    private val packageName: String = context.packageName

    val clientId: String = "YOUR_CLIENT_ID"
    val isHttpsRequired: Boolean = !baseUrl.startsWith("http://")
    var browserMatcher: BrowserMatcher = PIDBrowserMatcher()

    var authEndpointUri: Uri
    var tokenEndpointUri: Uri
    var logoutEndpointUri: Uri
    var userInfoEndpointUri: Uri
    var profilePageEndpointUri: Uri
    var redirectUri: Uri

    init {
        val info = context.packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        )

        // Login and profile pages go through a per-package proxy path, e.g. base plus
        // /androidproxy/<packageName>/login, while the token, logout and user-info routes are the
        // same for every app.
        authEndpointUri = Uri.parse("$baseUrl/androidproxy/${packageName}/login")
        tokenEndpointUri = Uri.parse("$baseUrl/oauth2/v1/token/")
        logoutEndpointUri = Uri.parse("$baseUrl/oauth2/v1/logout/")
        userInfoEndpointUri = Uri.parse("$baseUrl/oauth2/v1/api/userinfo/")
        profilePageEndpointUri = Uri.parse("$baseUrl/androidproxy/${packageName}/profile")

        // This throws if the manifest has no meta-data block or lacks pid.pkgnameForRedirect, so
        // the host app must declare that entry.
        val redirectPackageName = info.metaData.getString("pid.pkgnameForRedirect")!!
        redirectUri = Uri.parse("$baseUrl/appredirect/android/$redirectPackageName")
    }

    /**
     * The configuration is built anew on each read, so any change to the two endpoint vars shows
     * up on the next access.
     */
    internal val authConfig: AuthorizationServiceConfiguration
        get() = AuthorizationServiceConfiguration(authEndpointUri, tokenEndpointUri)
}
