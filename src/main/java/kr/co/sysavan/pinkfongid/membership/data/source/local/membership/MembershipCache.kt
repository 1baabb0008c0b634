/*
 * Contract for locally cached membership data, whose owned items depend on an offline expiry time
 * in seconds. A stored token hash is compared to decide registration, and clear() resets
 * everything.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

internal interface MembershipCache {
    fun getOwnedItems(): List<OwnedItem>?
    fun setOwnedItems(value: List<OwnedItem>?)

    fun getRgToken(): String?
    fun setRgToken(value: String?)

    fun getTokenHash(): String?
    fun setTokenHash(value: String?)

    /**
     * tokenHash 값으로 등록 여부 판단
     * @return 등록된 경우 true
     */
    fun isRegister(tokenHash: String): Boolean

    fun getOfflineExpiresDate(): Long //초 단위
    fun setOfflineExpiresDate(value: Long)

    fun clear()
}
