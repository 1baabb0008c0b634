/*
 * Forwards each user operation to the remote source and returns its answer directly, with no
 * caching or transformation.
 */
package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote

class UserRepositoryImpl internal constructor(
    private val remote: UserRemote
) : UserRepository {

    override suspend fun <T : Request?> login(request: T): Boolean {
        // A request that is not a LoginRequest, including null, throws IllegalArgumentException;
        // the check also smart-casts request for remote.login.
        require(request is LoginRequest)
        return remote.login(request)
    }

    override suspend fun <T : Request?> logout(request: T): Boolean = remote.logout(null)

    override suspend fun <T : Request?> refreshToken(request: T): Result<String?> = remote.refreshToken(null)

    override suspend fun <T : Request?> getInfo(request: T): UserInfo? {
        return remote.getInfo(request)
    }

    override fun isLoggedIn(): Boolean = remote.isLoggedIn()
}
