/*
 * Application helpers that read the label, package info and launch intent from the PackageManager,
 * plus a parser that turns versionName into a Double.
 */
package kr.co.sysavan.sscore.ktx

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import kr.co.sysavan.sscore.SSShared

val Application.appLabel: String
    get() {
        return applicationInfo.loadLabel(packageManager).toString()
    }
val Application.packageInfo: PackageInfo
    get() {
        return packageManager.getPackageInfoCompat(packageName, 0)
    }
val Application.launchIntent: Intent
    get() {
        var intent = packageManager.getLaunchIntentForPackage(packageName)
        // When there is no standard launcher intent, this falls back to the leanback one. The !!
        // below throws if neither exists.
        if (intent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = packageManager.getLeanbackLaunchIntentForPackage(packageName)
        }
        return intent!!
    }

fun Application.getAppVersionAsDouble(fallback: Double = 0.0): Double {
    // The version comes from SSShared.appctx, not from the receiver.
    val appVersion = SSShared.appctx.packageInfo.versionName
    return runCatching {
        appVersion.toDouble()
    }.getOrElse {
        val strings = appVersion.replace(",", ".").split(".", limit = 2)
        (if (strings.size == 2) {
            strings[0] + "." + strings[1].replace(".", "")
        } else strings[0]).toDoubleOrNull() ?: fallback
    }
}
