/*
 * Groups receipts per store, serialized under "receipts". Each variant narrows the list to its own
 * store's receipt type, and the Amazon variant also sends the user id.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName

sealed class IAPReceiptData {
    abstract val receipts: List<IAPReceipt>

    data class Google(
            @SerializedName("receipts")
            override val receipts: List<IAPReceipt.Google>
    ) : IAPReceiptData()

    data class Amazon(
            @SerializedName("user_id")
            val userId: String,
            @SerializedName("receipts")
            override val receipts: List<IAPReceipt.Amazon>
    ) : IAPReceiptData()
}
