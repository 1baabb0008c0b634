/*
 * Carries a logged-in user's numeric owner id and email as a UserInfo, with equality, hashing and
 * string form written by hand over just these two fields.
 */
package kr.co.sysavan.pinkfongid.membership.data

/**
 * Pinkfong.Id 로그인 회원 정보
 */
data class PidUserInfo(
        /** 유저 고유 아이디 */
        val ownerId: Long,

        /** 로그인 이메일 주소 */
        val email: String

): UserInfo() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Other UserInfo subtypes never equal this one, even when their fields match.
        if (other !is PidUserInfo) return false
        if (ownerId != other.ownerId) return false
        if (email != other.email) return false

        return true
    }

    override fun hashCode(): Int {
        // For example, with ownerId=1 the result is 31 plus the email's hash.
        var hash = ownerId.hashCode()
        hash = hash * 31 + email.hashCode()
        return hash
    }

    override fun toString(): String {
        return "PidUserInfo(ownerId=$ownerId, email=$email)"
    }
}
