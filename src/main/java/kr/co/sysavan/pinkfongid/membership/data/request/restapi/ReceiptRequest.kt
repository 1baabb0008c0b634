/*
 * Describes a POST that sends IAPReceipts as its body, along with the login state. Market name and
 * application ID default to values read when the request is built.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market

internal data class ReceiptRequest(
    override val header: Headers,
    override val body: IAPReceipts,
    val isLoggedIn: Boolean,
    val marketName: String = Market.current.marketName,
    val applicationId: String = MembershipManager.applicationId
) : PostRequest<IAPReceipts>()
