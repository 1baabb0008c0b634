/*
 * Launches a coroutine that shows the event popup, suspends until its result arrives, then passes
 * that result to the optional callback.
 */
package kr.co.sysavan.sspatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.sysavan.sspatcher.SSPatcher.ShowEventPopupAsyncCallback
import kr.co.sysavan.sspatcher.SSPatcher.ShowEventPopupParam

internal fun CoroutineScope.showEventPopupAndNotify(
    param: ShowEventPopupParam,
    callback: ShowEventPopupAsyncCallback?
) = launch {
    // 팝업 띄우고 결과 대기
    val ret = SSPatcher.showEventPopup(param)

    // Switches to the main dispatcher so the callback runs on the UI thread.
    withContext(Dispatchers.Main) {
        callback?.onShowEventPopupAsyncComplete(ret)
    }
}
