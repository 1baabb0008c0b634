package kr.co.sysavan.sscore.ktx

import android.content.Intent
import android.net.Uri
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

/**
 * pkgName 으로 지정한 앱 or 다른 앱에 처리할 수 있는 핸들러가 있는지 여부 확인
 *
 * pkgName 지정한 경우 해당 앱만을 대상으로 확인하고, 지정되지 않은 경우 전체 앱에서 확인함
 */
fun Uri.isLaunchable(pkgName: String = ""): Boolean {
    // Any exception, such as the app context not being ready, yields false.
    return kotlin.runCatching {
        val intent = Intent(Intent.ACTION_VIEW, this)
        val resolveList = SSShared
            .appctx
            .packageManager
            .queryIntentActivities(intent, 0)
        // A blank pkgName matches any installed handler.
        if (pkgName.isBlank()) {
            resolveList.isNotEmpty()
        } else {
            resolveList.any { it.activityInfo.packageName == pkgName }
        }
    }.getOrDefault(false)
}

/**
 * 해당 Uri 가 현재 앱 UrlScheme 인지 여부 확인
 */
fun Uri.isMyUrlScheme(): Boolean {
    return kotlin.runCatching {
        val myPkgName = SSShared.appctx.packageName
        val intent = Intent(Intent.ACTION_VIEW, this)
        // Restricting the intent to this package limits the query to this app's own activities.
        intent.setPackage(myPkgName)
        SSShared
            .appctx
            .packageManager
            .queryIntentActivities(intent, 0)
            .any { it.activityInfo.packageName == myPkgName }
    }.getOrDefault(false)
}

/**
 * pkgName 이 지정된 경우 해당 앱에 url 을 처리할 hander 가 없으면 실패함.
 * 해당 앱이 설치되지 않은 경우에도 실패함.
 * pkgName 이 지정된 경우 해당 앱을 실행하며, 그렇지 않은 경우 전체 앱에서 핸들러 찾아 실행함
 *
 * @param addClearTopSingleTop true 로 세팅된 경우 SingleTop 처리 및 기존 태스크에 영향을 덜 받도록 Intent Flag 추가
                                해당 앱끼리 url scheme 을 통해 연계되는 상황 등에서 true 로 설정.
 */
fun Uri.launch(pkgName: String = "", addClearTopSingleTop: Boolean = false, additionalFlags: Int = 0): Boolean {
    return kotlin.runCatching {
        val intent =
            if (this.toString().isBlank() && pkgName.isNotBlank()) {
                // A missing package gives null here; the exception is caught, logged, and the
                // result is false.
                val launchIntent = SSShared.appctx.packageManager.getLaunchIntentForPackage(pkgName)!!
                launchIntent.action = Intent.ACTION_MAIN
                launchIntent
            }
            else {
                val intent = Intent(Intent.ACTION_VIEW, this)
                if (pkgName.isNotBlank()) {
                    intent.setPackage(pkgName)
                }
                intent
            }
        if (addClearTopSingleTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Caller flags are added after the optional clear-top flags and never replace them.
        intent.addFlags(additionalFlags)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // Service 등에서 startActivity 를 위해 필요
        SSShared.appctx.startActivity(intent)
        // True only means startActivity did not throw.
        true
    }
        .onFailure {
            SSLogger.getLogger { }.error("Uri.launch failed", it)
        }
        .getOrDefault(false)
}
