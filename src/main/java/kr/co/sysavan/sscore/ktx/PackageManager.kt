/*
 * Calls getPackageInfo through the overload each SDK level supports, taking int flags on all
 * versions.
 */
package kr.co.sysavan.sscore.ktx

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * for compatibility to targetSdkVersion 33, tiramisu
 */
@Suppress("DEPRECATION")
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Tiramisu and later take flags wrapped as a long.
        this.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    }
    else {
        this.getPackageInfo(packageName, flags)
    }
