/*
 * Bundles a token and environment flag with application, market and language values that default
 * to current global state when constructed.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

data class ProductRequest(
    val token: Token,
    val isPreLive: Boolean,
    val applicationId: String = MembershipManager.applicationId,
    val market: String = Market.current.marketName,
    val lang: String = Locale.getDefault().language
) : Request {
    /**
     * Recomputed on each read, for example true gives test and false gives live.
     */
    val preLiveStatus: String
        get() = if (isPreLive) "test" else "live"
}
