/*
 * Logs out, passing callApi through, then notifies an optional callback on the main thread.
 */
package kr.co.sysavan.pinkfongid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutAsyncInBackground(
    callApi: Boolean,
    callback: PinkfongID.LogoutAsyncCallBack?
) {
    PinkfongID.logout(callApi)
    withContext(Dispatchers.Main) {
        callback?.onLogoutAsyncComplete()
    }
}
