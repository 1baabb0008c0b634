/*
 * Gson reply body whose deleted_owneditem_count JSON object is parsed into a nested
 * DeletedOwnedItemsCount.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteOwnedItemsResponse(
    @Expose
    @SerializedName("deleted_owneditem_count")
    val deletedOwnedItemCount: DeletedOwnedItemsCount
)
