package kr.co.sysavan.pinkfongid.membership.data

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Tokens are sorted before hashing, so the same set of receipts gives the same hash in any order.
 */
fun List<IAPReceipt>.toTokenHash(): String {
    val sortedTokens = map { it.token }.sorted()
    return MessageDigest.getInstance("SHA-512").run {
        reset()
        update(sortedTokens.joinToString(separator = "").encodeToByteArray())
        // Pads the digest to 128 hex digits (512 bits), keeping leading zeros the positive
        // BigInteger would drop.
        String.format("%0128x", BigInteger(1, digest()))
    }
}
