/*
 * Wraps per-store receipt data under "receipt_data", with the Amazon variant adding a sandbox
 * flag, and hashes a receipt list's tokens.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import java.math.BigInteger
import java.security.MessageDigest

sealed class IAPReceipts {

    abstract val receiptData: IAPReceiptData

    data class Google(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    data class Amazon(
            @SerializedName("receipt_data")
            override val receiptData: IAPReceiptData.Amazon,
            @SerializedName("sandbox")
            val isSandBox: Boolean = (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}

fun List<IAPReceipt>.toTokenHash(): String {
    // Sorting makes the hash independent of receipt order.
    val sortedTokens = map { it.token }.sorted()
    return MessageDigest.getInstance("SHA-512").run {
        reset()
        update(sortedTokens.joinToString(separator = "").encodeToByteArray())
        // The signum 1 reads the 64-byte digest as positive, and the padding keeps all 128 hex
        // digits when the digest starts with zero bytes.
        String.format("%0128x", BigInteger(1, digest()))
    }
}
