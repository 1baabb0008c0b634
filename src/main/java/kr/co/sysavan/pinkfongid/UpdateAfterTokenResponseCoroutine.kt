package kr.co.sysavan.pinkfongid

import android.content.ContentValues

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.TokenResponse

// Token Response 값을 해석하여 AuthState 를 업데이트
internal suspend fun updateAfterTokenResponseInIo(response: TokenResponse?, ex: AuthorizationException?) : AuthState {

    // 인증 상태를 업데이트 한다.
    val newAuthState  = PinkfongID.authState
    // This mutates the current auth state in place, and replaceAuthState installs that same
    // object.
    newAuthState.update(response, ex)
    PinkfongID.replaceAuthState(newAuthState)

    val otherValues = PIDAuthStateShareProvider.getSharedValues()

    // This is a copy, so comparing it with otherValues later shows whether anything changed.
    val updateValues = ContentValues(otherValues) // 수정해야 할 value

    // refresh_token 을 backup 한다.
    if (response != null) // 토큰이 왔는데
    {
        updateValues.put("REFRESH_TOKEN", response.refreshToken ?: newAuthState.refreshToken)

        // access_token 이 비어 있지 않으면
        if (!response.accessToken.isNullOrEmpty())
        {
            // access_token 의 claim 에서 user_id 와 email 을 읽는다.
            val jwtParts = response.accessToken!!.split('.')
            // header 와 claim 까지 추출
            if (jwtParts.size > 1)
            {
                // A malformed claim section is only logged, and user ID and email then keep their
                // shared values.
                try {
                    val claims = Utils.parseJwtSection(jwtParts[1])
                    // Missing claims fall back to the current user ID and email.
                    updateValues.put("USERID", claims.optLong("user_id", PinkfongID.userID))
                    updateValues.put("EMAIL", claims.optString("email", PinkfongID.userEmail))
                }
                catch (e: Exception)
                {
                    PinkfongID.logger.error("", e)
                }

            }
        }
    }
    else if (ex != null && ex.error == "invalid_grant") // refresh_token 이 만료 되었거나, 취소 된 경우 아이디 정보를 제거 해야 함.
    {
        PinkfongID.logger.error("updateAfterTokenResponse. error: invalid_grant")

        // Clearing all three removes this login from the shared store.
        updateValues.put("REFRESH_TOKEN"    , "")
        updateValues.put("USERID"           , 0L)
        updateValues.put("EMAIL"            , "")
    }

    // 내 정보가 바뀌었다면 업데이트
    if (updateValues != otherValues)
    {
        PIDAuthStateShareProvider.setSharedValue(updateValues, true)
    }

    // 다른 앱 정보 설정
    PinkfongID.syncWithOtherApps()
    return newAuthState
}
