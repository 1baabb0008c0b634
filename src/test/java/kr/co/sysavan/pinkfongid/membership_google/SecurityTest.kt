/*
 * Checks that Security.verifyPurchase accepts a purchase JSON only with a SHA1withRSA signature
 * made by the private half of the key set in BASE_64_ENCODED_PUBLIC_KEY. The test makes its own
 * 2048-bit key pair and signs the JSON. It then tries the signature with no key set and with the
 * right key, and tries altered data, a foreign signature and an empty one.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @Test
    fun onlyAPurchaseSignedWithTheAppsKeyIsTaken() {
        val purchase = """{"orderId":"GPA.1","productId":"vsku.monthly","purchaseState":0}"""
        // A key of this test's own, standing for the app's Play key.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(purchase.toByteArray())
            Base64.encodeToString(sign(), Base64.DEFAULT)
        }

        assertFalse(Security.verifyPurchase(purchase, signature)) // no key set
        // The public key goes in as Base64 of its standard encoded form.
        Security.BASE_64_ENCODED_PUBLIC_KEY = Base64.encodeToString(keys.public.encoded, Base64.DEFAULT)
        assertTrue(Security.verifyPurchase(purchase, signature))
        // Changing one word of the signed text breaks the match, so the same signature is refused.
        assertFalse(Security.verifyPurchase(purchase.replace("monthly", "yearly"), signature))
        assertFalse(Security.verifyPurchase(purchase, "bm90IGEgc2lnbmF0dXJl"))
        // An empty signature gives false rather than an exception.
        assertFalse(Security.verifyPurchase(purchase, ""))
    }
}
