/*
 * Contract for account operations (login, logout, token refresh and user info), each taking an
 * optional Request, plus a synchronous logged-in check.
 */
package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface UserRepository {

    suspend fun <T : Request?> login(request: T): Boolean
    suspend fun <T : Request?> logout(request: T): Boolean

    suspend fun <T : Request?> refreshToken(request: T): Result<String?>

    suspend fun <T : Request?> getInfo(request: T): UserInfo?

    fun isLoggedIn(): Boolean
}
