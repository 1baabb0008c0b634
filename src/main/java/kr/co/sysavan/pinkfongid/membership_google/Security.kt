package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that Google Play signed a purchase: its JSON is verified against the signature with the
 * app's Play public key (Base64 X.509), which the app sets before it buys. Without a key, data or
 * signature, or with one that does not verify, the purchase is refused.
 */
object Security {
    @JvmField
    var BASE_64_ENCODED_PUBLIC_KEY: String = ""

    @JvmStatic
    fun verifyPurchase(signedData: String, signature: String): Boolean {
        // The key starts out empty, so every purchase is refused until the app sets it.
        if (BASE_64_ENCODED_PUBLIC_KEY.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        // A malformed key or signature, or any crypto failure, returns false instead of throwing.
        return runCatching {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // The JSON's bytes are taken in the platform's default charset, which is UTF-8 on
                // Android.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        }.getOrDefault(false)
    }
}
