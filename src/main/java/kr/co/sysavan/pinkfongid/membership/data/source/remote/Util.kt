/*
 * Runs a suspending remote call and wraps either its value or any thrown exception in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Result

suspend fun <T: Any> loadRemote(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block.invoke())
    } catch (e: Exception) {
        e.printStackTrace()
        Result.asError(e)
    }
}
