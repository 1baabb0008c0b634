/*
 * Calls SSPatcher.startPatch, then reports completion on the main dispatcher.
 */
package kr.co.sysavan.sspatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startPatchAsyncBody(
    param: SSPatcher.StartPatchParam,
    callback: SSPatcher.StartPatchAsyncCallback?
) {

    SSPatcher.startPatch(param)

    // This is skipped if startPatch throws, so the callback fires only after a normal return.
    withContext(Dispatchers.Main) {
        notifyStartPatchAsyncComplete(callback)
    }
}
