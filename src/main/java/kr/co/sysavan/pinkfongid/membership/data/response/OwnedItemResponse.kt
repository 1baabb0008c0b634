/*
 * Gson model of a reply carrying an offline expiry value as a Long and a list of OwnedItem
 * entries.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class OwnedItemResponse(
    @SerializedName("offline_expires_date")
    val offlineExpiresDate: Long,
    @SerializedName("owned_items")
    val ownedItems: List<OwnedItem> = emptyList()
)
