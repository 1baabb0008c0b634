/*
 * Stateless helpers used around the sign-in flow. The JWT and UTM functions are pure string
 * transforms. The cookie function acts on the process-wide WebView cookie store and branches on
 * API level 21. The nested activity only reports a cancelled result and closes.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

internal object Utils {
    @JvmStatic
    fun parseJwtSection(section: String): JSONObject {
        // URL_SAFE expects the '-' and '_' alphabet that JWT uses. Malformed Base64 makes decode
        // throw IllegalArgumentException, and non-JSON text makes JSONObject throw JSONException.
        val text = Base64.decode(section, Base64.URL_SAFE).decodeToString()
        return JSONObject(text)
    }

    @JvmStatic
    fun getUTMSource(pkgname: String): String {
        var pkgname = pkgname
        val sources = arrayOf(
            "ssbooks.com",
            "com.ssbooks.",
            "sysavan.co.kr",
            "kr.co.sysavan.",
            "kr.co.smartsudy."
        )

        // Only the first matching prefix is stripped. For example,
        // "kr.co.sysavan.abc_android_googleplay" becomes "abc_android_googleplay" here and "abc"
        // after the suffix cut below.
        for (i in sources.indices) {
            if (pkgname.startsWith(sources[i])) {
                pkgname = pkgname.substring(sources[i].length)
                break
            }
        }

        // Everything from the first "_android" onward is dropped; a name without it comes back
        // whole.
        val index = pkgname.indexOf("_android")
        if (index != -1) {
            pkgname = pkgname.substring(0, index)
        }
        return pkgname
    }

    @JvmStatic
    fun getUTMMeidum(pkgname: String): String {
        var utmMedium = "androidUnknown"
        // These are substring matches on the whole name, and googlemarket or googleplay wins over
        // amazon. For example, "x_android_amazon" gives "app_amazon", and a name with no match
        // gives "app_androidUnknown".
        if (pkgname.contains("googlemarket") || pkgname.contains("googleplay")) {
            utmMedium = "googleplay"
        } else if (pkgname.contains("amazon")) {
            utmMedium = "amazon"
        }

        return "app_$utmMedium"
    }

    fun clearCookies(activity: Activity, url: String) {
        val uri = Uri.parse(url)

        val scheme = uri.scheme
        val host = uri.host

        var cookieSyncMngr: CookieSyncManager? = null
        // Before Lollipop, cookie changes go through a CookieSyncManager, started here and synced
        // at the end. The !! below relies on that same version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieSyncMngr = CookieSyncManager.createInstance(activity)
            cookieSyncMngr.startSync()
        }
        val cookieMngr = CookieManager.getInstance()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieMngr.removeAllCookie()
            cookieMngr.removeSessionCookie()
        } else {
            cookieMngr.removeAllCookies(null)
            cookieMngr.removeSessionCookies(null)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieMngr.removeExpiredCookie()
            cookieSyncMngr!!.stopSync()
            cookieSyncMngr.sync()
        } else {
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Sets RESULT_CANCELED and finishes inside onCreate, so a caller that starts it for a result
     * receives a cancel with no data straight away.
     */
    class TempFailAcitivty : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
