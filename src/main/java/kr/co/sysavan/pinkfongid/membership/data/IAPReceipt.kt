/*
 * Models one store purchase receipt for Google or Amazon, with product and token exposed the same
 * way for both. Gson writes the annotated fields under their serialized names and skips the
 * @Transient ones.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {

    abstract val product: String
    abstract val token: String

    data class Google(
            @SerializedName("iap_id") override val product: String,
            @SerializedName("token") override val token: String,
            @SerializedName("type") val productType: String,
            @Transient val orderId: String?,
            @Transient val purchaseTime: Long?,
            @Transient val developerPayload: String?
    ) : IAPReceipt()

    /**
     * The Amazon receipt id serves as the token.
     */
    data class Amazon(
            @SerializedName("product_id") override val product: String,
            @SerializedName("receipt_id") override val token: String,
            @Transient val purchaseDate: Date
    ) : IAPReceipt()
}
