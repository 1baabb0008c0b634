/*
 * Adapts PinkfongID to UserRemote. Login and logout forward to PinkfongID and return true without
 * checking any outcome, while token refresh first checks login state through the isLoggedIn
 * extension.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn

internal class UserRemoteImpl(
  private val pinkfongID: PinkfongID,
) : UserRemote {
  override suspend fun <T : Request?> login(request: T): Boolean {
    // Only a LoginRequest is accepted, because the PinkfongID login needs its activity and request
    // code; any other type throws.
    require(request is LoginRequest)
    pinkfongID.login(request.activity, request.requestCode)

    return true
  }

  override suspend fun <T : Request?> logout(request: T): Boolean {
    pinkfongID.logout()

    return true
  }

  override suspend fun <T : Request?> refreshToken(request: T): Result<String?> =
    if (!isLoggedIn()) {
      // When no user is logged in there is nothing to refresh, so this returns success with a null
      // token rather than an error.
      Result.success(null)
    } else {
      val response = pinkfongID.fetchAccessToken()
      if (response.isSuccess) {
        Result.success(response.accessToken)
      } else {
        Result.error(State.PidAccessTokenFreshFail)
      }
    }

  override suspend fun <T : Request?> getInfo(request: T): UserInfo {
    return PidUserInfo(pinkfongID.userID, pinkfongID.userEmail)
  }

  override fun isLoggedIn(): Boolean = pinkfongID.isLoggedIn()
}
