/*
 * Gson model of a reply with an offline expiry value, two separate OwnedItem lists and a result
 * flag.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/**
 * retryable, errorMsg and rgToken are nullable, so null covers a key that is absent or JSON null,
 * apart from false or an empty string.
 */
data class RegisterResponse(
    @SerializedName("offline_expires_date")
    val offlineExpiresDate: Long,
    @SerializedName("owned_items_of_receipts")
    val ownedItemsOfReceipts: List<OwnedItem> = emptyList(),
    @SerializedName("owned_items")
    val ownedItems: List<OwnedItem> = emptyList(),
    @SerializedName("result")
    val result: Boolean = false,
    @SerializedName("retryable")
    val retryable: Boolean? = null,
    @SerializedName("error_msg")
    val errorMsg: String? = null,
    @SerializedName("rg_token")
    val rgToken: String? = null
)
