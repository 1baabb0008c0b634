/*
 * Shows the first connection error dialog for the param's activity and returns its Boolean result.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.SSPatcher.StartPatchParam

internal suspend fun retryAfterConnectionError(param: StartPatchParam): Boolean {
    return SSPatcher.showFirstConnectionErrorDialog(param.activity)
}
