/*
 * Logs a cancel button event under patcher_update and does nothing else.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.ssweblog.SSWebLog

internal val ShowUpdateCancelAction: () -> Unit = {
    SSWebLog.logEvent("patcher_update", "button" to "cancel")
}
