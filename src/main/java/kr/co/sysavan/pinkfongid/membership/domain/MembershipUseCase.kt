/*
 * Declares the membership operations for owned items: reading the rgToken, clearing and reading
 * the local cache, and suspend fetch, sync, purchase and logout calls whose results are wrapped in
 * Result.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

interface MembershipUseCase {

    fun getRgToken(): String?

    fun clearCache()
    fun getOwnedItemsFromLocal(): List<OwnedItem>
    suspend fun fetchOwnedItems(): Result<List<OwnedItem>>
    suspend fun sync(): Result<List<OwnedItem>>
    suspend fun <T: PurchaseParams> purchase(params: T): Result<List<OwnedItem>>
    suspend fun logout(): Boolean
}
