/*
 * Logs an ok button event under patcher_update, then opens the app store.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.ssweblog.SSWebLog

internal val ShowUpdateOkAction: () -> Unit = {
    SSWebLog.logEvent("patcher_update", "button" to "ok")
    // 앱 스토어로 이동
    SSPatcher.moveToAppStore()
}
