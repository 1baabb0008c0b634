/*
 * Declares how owned items are fetched from a receipt or by request, deleted, and read back from
 * local storage; the suspend calls return a Result, and the others answer at once from local
 * state.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface OwnedItemRepository {

    suspend fun <T> fetchReceipt(request: T): Result<List<OwnedItem>> where T : Request
    suspend fun <T> fetchOwnedItem(request: T): Result<List<OwnedItem>> where T : Request
    /**
     * In the shown implementation this returns true when no register call is needed for these
     * receipts.
     */
    fun isRegister(iapReceipts: IAPReceipts): Boolean
    suspend fun <T> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> where T : Request
    fun getFromLocal(): List<OwnedItem>
    fun getRgToken(): String?
    fun clearCache()
}
