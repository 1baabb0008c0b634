package kr.co.sysavan.pinkfongid.membership.data

enum class State(val code: Int) {
    Ok(10000),                          // 성공
    HttpBadRequest(40001),              // 400 에러 발생
    HttpRequestUnauthorized(40002),     // 401 에러 발생
    HttpRequestTimeout(40005),          // 요청 시간 초과
    ServerError(40006),                 // 서버 에러
    NotConnectedToInternet(40007),      // 네트워크 연결 안됨

    PidAccessTokenFreshFail(50002),     // Pid AccessToken 갱신 실패

    PurchaseUnavailable(60001),         // 결제 불가
    PurchaseUserCanceled(60002),        // 결제 시 사용자 취소
    InvalidItem(60003),                 // 유효하지 않은 상품
    ItemAlreadyPurchased(60004),        // 이미 구매한 아이템

    GoogleBillingUnavailable(61001),    // 구글 결제 서비스 사용 불가
    GoogleItemNotOwned(61002),          // Google 인앱결제 구매자가아님.

    AmazonBillingFailed(62001),         // Amazon 인앱결제 실패
    AmazonBillingNotSupported(62002),   // Amazon 인앱결제 서비스 지원안함
    AmazonBillingLoggedOut(62003),      // Amazon 계정이 로그 아웃 되었음.

    UnknownError(99999),                // 알려지지 않은 에러
    /**
     * RetryOver uses 2002 and must not collide with any other code here, since codes identify
     * states.
     */
    RetryOver(2002);                    // 최대 시도회수 제한에 걸림 (위에 에러들이랑 겹치면 안됨으로 숫자 주의)

    companion object {
        fun httpCodeAsState(code: Int): State {
            return when (code) {
                400 -> HttpBadRequest
                401 -> HttpRequestUnauthorized
                // The specific codes 400, 401 and 408 must stay ahead of the 400..599 range, or
                // they would map to ServerError.
                408 -> HttpRequestTimeout
                in 400..599 -> ServerError
                else -> {
                    // A 2xx or 3xx code, for example 302, is not an error and is rejected here.
                    throw IllegalArgumentException()
                }
            }
        }
    }

    /**
     * This is true exactly for the four states that httpCodeAsState can return.
     */
    fun isHttpError(): Boolean {
        return this == HttpBadRequest ||
                this == HttpRequestUnauthorized ||
                this == HttpRequestTimeout ||
                this == ServerError
    }
}
