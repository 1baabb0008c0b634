package kr.co.sysavan.pinkfongid.membership.data

/**
 * What showLogoutConfirmPopupIfNeed reports to its caller.
 */
enum class LogoutResult(val value: Int) {
    /**
     * value is the number a caller gets: 0, 1 or 2.
     */
    Ok(0),
    Cancel(1),
    Failure(2)
}
