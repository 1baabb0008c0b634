/*
 * Declares the user-account operations (info, login state, login, logout and token refresh), each
 * taking an optional Request whose required subtype is left to the implementation.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface UserRemote {
  suspend fun <T : Request?> getInfo(request: T): UserInfo

  fun isLoggedIn(): Boolean

  suspend fun <T : Request?> login(request: T): Boolean

  suspend fun <T : Request?> logout(request: T): Boolean

  suspend fun <T : Request?> refreshToken(request: T): Result<String?>
}
