/*
 * Describes a GET for owned items. Market name and application ID default to the current Market
 * and MembershipManager values, read when the request is constructed.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market

internal data class OwnedItemRequest(
    override val header: Headers,
    override val queryMap: Map<String, String>? = null,
    val rgToken: String? = null,
    val marketName: String = Market.current.marketName,
    val applicationId: String = MembershipManager.applicationId
) : GetRequest()
