/*
 * Fetches an access token, then reports the result to an optional callback on the main thread.
 */
package kr.co.sysavan.pinkfongid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchAccessTokenInBackground(
    forceChangeAccessToken: Boolean,
    refreshTokenAdditionalParams: Map<String, String>?,
    callback: PinkfongID.FetchAccessTokenAsyncCallback?
) {
    val result = PinkfongID.fetchAccessToken(forceChangeAccessToken, refreshTokenAdditionalParams)
    withContext(Dispatchers.Main) {
        // A null callback means the result is dropped.
        callback?.onFetchAccessTokenAsyncComplete(result)
    }
}
