/*
 * Gson model holding one integer count read from a single dotted JSON key.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedReceiptsCount(
    @Expose
    @SerializedName("iapreceipt.GooglemarketReceipt")
    val deletedCount: Int
)
