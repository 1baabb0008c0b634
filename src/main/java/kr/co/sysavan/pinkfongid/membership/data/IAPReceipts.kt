package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {

    abstract val receiptData: IAPReceiptData

    data class Google(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * sandbox defaults to the configured Amazon market's isSandbox, read at construction; any
     * other market gives false.
     */
    data class Amazon(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Amazon,
            @SerializedName("sandbox")
            val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}
