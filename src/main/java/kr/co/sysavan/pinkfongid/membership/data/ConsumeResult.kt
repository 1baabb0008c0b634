/*
 * Carries a Google result: purchase token, response code and optional debug message.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {
    data class Google(
            val purchaseToken: String?,
            val responseCode: Int,
            val debugMessage: String? = null
    ) : ConsumeResult()
}
