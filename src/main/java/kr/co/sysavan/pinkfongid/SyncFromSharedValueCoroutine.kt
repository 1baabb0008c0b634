/*
 * Reads the refresh token, user ID and email shared by other apps, copies the ID and email into
 * PinkfongID, and rebuilds the auth state only when the shared token differs from the local one.
 */
package kr.co.sysavan.pinkfongid

internal suspend fun syncFromSharedValueInIo()
{
    val refreshToken = PinkfongID.authState.refreshToken ?: ""

    // 다른 앱이 저장해놓은 sharedValue 값을 얻는다.
    val sharedRefreshToken = PIDAuthStateShareProvider.getSharedValue("REFRESH_TOKEN", "")

    PinkfongID.userID      = PIDAuthStateShareProvider.getSharedValue("USERID", 0L)
    PinkfongID.userEmail   = PIDAuthStateShareProvider.getSharedValue("EMAIL", "")

    // 다르면 새로운 authstate 생성
    if (sharedRefreshToken != refreshToken)
    {
        PinkfongID.logger.info("sync - new refresh token found")

        val newAuthState = PinkfongID.createAuthState(sharedRefreshToken)
        PinkfongID.replaceAuthState(newAuthState)
    }

    // Runs on every call, whether or not the token changed.
    PinkfongID.emitUserState()
}
