/*
 * Turns typed membership requests into calls on MembershipApiService and hands back each outcome
 * as a Result built by loadRemote. Each method first checks that the generic request is the
 * concrete type it needs, logs it, then picks the endpoint and fills in its arguments. Register is
 * left to subclasses, and verify reuses it.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.util.Common
import kr.co.sysavan.sscore.SSLogger

/**
 * Subclasses supply register, while every call in this class goes through the one API service
 * given here.
 */
abstract class BaseMembershipRemote(private val apiService: MembershipApiService) : MembershipRemote {

    override suspend fun <T : Request> deleteOwnedItems(request: T):
            Result<DeleteOwnedItemsResponse> {
        // Throws IllegalArgumentException for any other request type, and smart-casts request so
        // that rgToken and ownerId can be read below.
        require(request is DeleteOwnedItemsRequest)
        Common.runCatching {
            SSLogger.getLogger("Membership").debug("[Delete owned items] with rg token $request")
        }
        // The market name is read from Market.current when the call runs, not from the request,
        // unlike getOwnedItems, which uses request.marketName.
        return loadRemote {
            apiService.deleteOwnedItems(
                    rgToken = request.rgToken,
                    marketName = Market.current.marketName,
                    // an owner id of 0 is sent as no owner id
                    ownerUid = if (request.ownerId == 0L) null else request.ownerId
            )
        }
    }

    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        require(request is OwnedItemRequest)
        return loadRemote {
            // A null rgToken selects the header-authenticated endpoint, built from the request's
            // header map. Otherwise the rg token goes into the URL path and no headers are sent.
            if (request.rgToken == null) {
                Common.runCatching {
                    SSLogger.getLogger("Membership").debug("[Load owned items] with access token $request")
                }
                apiService.getOwnedIAPItems(
                        headers = request.header.headerMap,
                        marketName = request.marketName,
                        packageName = request.applicationId
                )
            } else {
                Common.runCatching {
                    SSLogger.getLogger("Membership").debug("[Load owned items] with rg token $request")
                }
                apiService.getOwnedIAPItemsWithRgToken(
                        rgToken = request.rgToken,
                        marketName = request.marketName,
                        packageName = request.applicationId
                )
            }
        }
    }

    /**
     * Verification is the same call as registration, so a subclass's register defines both.
     */
    override suspend fun <T : Request> verify(request: T): Result<RegisterResponse> {
        return register(request)
    }
}
