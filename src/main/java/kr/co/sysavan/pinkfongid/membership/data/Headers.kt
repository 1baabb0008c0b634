/*
 * Builds request headers in two steps: fillDefault stores app version, package name, locale, time
 * zone offset and OS level in a shared companion map. Each Headers instance then copies that map
 * and adds an Authorization bearer entry when it has a token. fillDefault must run before
 * instances are built, because an instance only sees the defaults present when it is constructed.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

data class Headers(val accessToken: String? = null) {

    companion object {
        private val defaultHeaders = mutableMapOf<String, String>()

        fun fillDefault(pkgInfo: PackageInfo) {
            // Clearing first means a repeat call fully replaces the earlier defaults.
            defaultHeaders.clear()
            defaultHeaders.putAll(
                    mapOf(
                            APP_VER to pkgInfo.versionName.toString(),
                            PKG_NAME to pkgInfo.packageName,
                            LANG to Locale.getDefault().language,
                            COUNTRY to Locale.getDefault().country,
                            TIMEZONE to "${getTimeZoneOffset()}",
                            OS to "android",
                            OS_VER to Build.VERSION.SDK_INT.toString()
                    )
            )
        }

        private fun getTimeZoneOffset(): Int {
            val tz = TimeZone.getDefault()
            // Gives whole hours only, because integer division truncates: +5:30 gives 5 and -3:30
            // gives -3.
            return tz.getOffset(GregorianCalendar.getInstance(tz).timeInMillis) / (60 * 60 * 1000)
        }

        const val AUTHORIZATION = "Authorization"
        const val APP_VER = "pfm-app_ver"
        const val PKG_NAME = "pfm-app_pkg_name"
        const val LANG = "pfm-lang"
        const val COUNTRY = "pfm-country"
        const val TIMEZONE = "pfm-timezone"
        const val OS = "pfm-os"
        const val OS_VER = "pfm-os_ver"
    }

    val headerMap: Map<String, String>

    init {
        // The copy keeps later fillDefault calls from changing this instance's headers.
        val map = HashMap(defaultHeaders)
        accessToken?.let { map.put(AUTHORIZATION, "Bearer $it") }
        headerMap = map
    }
}
