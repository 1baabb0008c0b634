/*
 * Declares suspend deletion of owned items, plus a Google sub-interface that also deletes while
 * consuming one named product.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface OwnedItemDeletable {
    suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse>

    interface Google: OwnedItemDeletable {
        suspend fun deleteOwnedItemsWithConsume(product: String): Result<DeleteOwnedItemsResponse>
    }
}
