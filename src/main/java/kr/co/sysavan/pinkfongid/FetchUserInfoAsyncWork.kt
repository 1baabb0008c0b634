/*
 * Fetches user info, then delivers the result to the required callback on the main thread.
 */
package kr.co.sysavan.pinkfongid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchUserInfoInBackground(callback: PinkfongID.FetchUserInfoAsyncCallback) {
    val result = PinkfongID.fetchUserInfo()
    withContext(Dispatchers.Main) {
        callback.onFetchUserInfoAsyncComplete(result)
    }
}
