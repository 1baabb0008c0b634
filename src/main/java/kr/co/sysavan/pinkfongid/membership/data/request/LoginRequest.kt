package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

/**
 * `pinkfong-id` 라이브러리의 로그인 요청 데이터 클래스입니다.
 *
 * @param activity `pinkfong-id` 라이브러리 화면을 보여줄 [Activity] 입니다.
 * @param requestCode `pinkfong-id` 라이브러리 화면이 반환한 결과를 받을 때 사용되는 요청 코드입니다.
 */
data class LoginRequest(
    val activity: Activity,
    val requestCode: Int
): Request
