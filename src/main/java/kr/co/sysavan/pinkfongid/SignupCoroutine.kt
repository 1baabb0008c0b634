/*
 * Signup starts the login activity for a result, passing true and reqcode.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity

/**
 * 회원가입
 */
internal suspend fun signupInBackground(act: Activity, reqcode: Int) {
    PinkfongID.doLoginWithActivityForResult(act, true, reqcode)
}
