/*
 * Contract for membership network operations, each a suspend function that takes any Request
 * subtype and wraps its response in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

/**
 * Because each method accepts any Request, implementations check the concrete type themselves, as
 * BaseMembershipRemote does with require.
 */
interface MembershipRemote {
    suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse>
    suspend fun <T : Request> register(request: T): Result<RegisterResponse>
    suspend fun <T : Request> verify(request: T): Result<RegisterResponse>
    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>
}
