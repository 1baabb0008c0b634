/*
 * Sends Google Play in-app purchase receipts to the membership server. register checks for a
 * ReceiptRequest, logs it, then passes its header map, market name, application id and Google
 * receipt body to the API service inside loadRemote, which yields a Result<RegisterResponse>.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.util.Common

class GoogleMembershipRemoteImpl(private val apiService: MembershipApiService) : BaseMembershipRemote(apiService) {

    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        // require throws IllegalArgumentException for any other Request type; after it, Kotlin
        // smart-casts request so its receipt fields can be read.
        require(request is ReceiptRequest)
        Common.logd { "[Receipts register] $request" }
        return loadRemote {
            // The cast to IAPReceipts.Google throws if the body holds another receipt kind.
            apiService.registerIAPReceipts(
                headers = request.header.headerMap,
                marketName = request.marketName,
                packageName = request.applicationId,
                iapReceipts = request.body as IAPReceipts.Google,
            )
        }
    }

}
