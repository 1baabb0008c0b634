package kr.co.sysavan.pinkfongid.membership.util

/**
 * Request codes of the logins the membership page starts.
 */
enum class RequestCode(val code: Int) {
    /**
     * onActivityResult tells the two logins apart by these codes, so they must stay distinct from
     * other request codes.
     */
    Login(8225),
    LoginAndPurchase(8226)
}
