/*
 * Stands in for Google Play Billing on the Robolectric device: shadowing the real
 * BillingClient.Builder makes every client that app code builds a PlayStore, which answers from
 * shared state in its companion. A test lists products, marks what the next billing flow sells or
 * what the account already owns, and then reads which purchase tokens the app acknowledged.
 * Purchases are built as JSON on demand and signed with the test's key pair, so the app's
 * signature check runs against publicKey. Connection setup and billing-flow results are posted to
 * the main looper, so a test must idle it before those callbacks arrive.
 */
package kr.co.sysavan.host

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.*
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter

/**
 * A device whose Google Play sells what a test lists (Robolectric's device has no Play Store, so
 * the real Play Billing library answers billing unavailable there): the billing client that
 * Play Billing's builder builds on it. Nothing is bought unless the test itself calls [sell];
 * Play signs its purchases with [keys], a key pair of the test's own. Use with
 * @Config(instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"],
 * shadows = [PlayStore.Builder::class]).
 */
class PlayStore(private val listener: PurchasesUpdatedListener) : BillingClient() {
    /**
     * One purchase owned or about to be sold. It has its own signing key so that a test can pass a
     * foreign key and get a purchase whose signature fails verification against publicKey.
     */
    private class Order(val productId: String, val type: String, val token: String, val key: PrivateKey)

    /**
     * setListener and build run this code instead of the real builder's. Every other builder
     * method still runs the real code, so listener must be set before build or the lateinit read
     * throws.
     */
    @Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
    class Builder {
        @RealObject private lateinit var real: Any
        private lateinit var listener: PurchasesUpdatedListener

        /**
         * Returns the real builder, not this shadow, so that calls chained after setListener keep
         * going on the real object.
         */
        @Implementation fun setListener(listener: PurchasesUpdatedListener): Any = real.also { this.listener = listener }
        @Implementation fun build(): BillingClient = PlayStore(listener)
    }
    companion object {
        /**
         * Generated once, when the class loads, and shared by every test in the process; reset
         * leaves it alone.
         */
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        /**
         * The X.509-encoded public key in Base64 on one line (NO_WRAP), ready to hand to the app
         * as its verification key.
         */
        val publicKey: String get() = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)

        /**
         * productId to the JSON that ProductDetails' constructor parses; listing the same id again
         * replaces the entry.
         */
        private val catalog = mutableMapOf<String, JSONObject>()
        /**
         * What queryPurchasesAsync reports. It grows through own and through each completed
         * billing flow, and duplicates are kept.
         */
        private val orders = mutableListOf<Order>()
        /**
         * At most one pending sale; launchBillingFlow uses it up.
         */
        private var sold: Order? = null

        /** The purchase tokens that the app acknowledged. */
        val acknowledged = mutableSetOf<String>()

        /** Lists a product for sale, as the Play Console does. */
        fun list(productId: String, type: String, price: String, micros: Long) {
            // For example, list("premium", "inapp", "$4.99", 4_990_000) gives one offer with that
            // price, currency USD and offer token "offer-premium".
            val offer = JSONObject().put("formattedPrice", price).put("priceAmountMicros", micros).put("priceCurrencyCode", "USD")
                .put("offerIdToken", "offer-$productId")
            catalog[productId] = JSONObject().put("productId", productId).put("type", type).put("title", productId)
                .put("name", productId).put("description", productId).apply {
                    // "inapp" gets a one-time offer. Any other type gets a single base plan "base"
                    // whose one pricing phase is the same offer object, given a P1M billing
                    // period.
                    if (type == "inapp") put("oneTimePurchaseOfferDetails", offer)
                    else put("subscriptionOfferDetails", JSONArray().put(JSONObject().put("basePlanId", "base").put("offerIdToken", "offer-$productId")
                        .put("offerTags", JSONArray()).put("pricingPhases", JSONArray().put(offer.put("billingPeriod", "P1M").put("recurrenceMode", 1)))))
                }
        }

        /** The user pays: the next billing flow completes with this purchase, signed by [key]. */
        fun sell(productId: String, token: String, key: PrivateKey = keys.private) {
            // getValue throws if the product was never listed, so list must come first. A second
            // sell before the flow launches replaces the first.
            sold = Order(productId, catalog.getValue(productId).getString("type"), token, key)
        }

        /** A purchase made on another device of the same Play account. */
        fun own(productId: String, token: String, key: PrivateKey = keys.private) {
            orders += Order(productId, catalog.getValue(productId).getString("type"), token, key)
        }

        /**
         * Rebuilt on every call, so purchaseTime is the current time, and acknowledged is true
         * once the app has acknowledged the token. Code that compares two reports of one purchase
         * therefore sees different JSON.
         */
        private fun purchase(order: Order): Purchase {
            val json = JSONObject().put("orderId", "GPA.${order.token}").put("packageName", RuntimeEnvironment.getApplication().packageName)
                .put("productId", order.productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", order.token).put("acknowledged", order.token in acknowledged).toString()
            // Signs the exact JSON string with SHA1withRSA. The app's check passes only when
            // order.key pairs with publicKey.
            val signature = Signature.getInstance("SHA1withRSA").run {
                initSign(order.key)
                update(json.toByteArray())
                Base64.encodeToString(sign(), Base64.NO_WRAP)
            }
            return Purchase(json, signature)
        }

        @Resetter @JvmStatic
        fun reset() {
            // Clears the catalog, owned purchases, acknowledgements and any pending sale, but
            // keeps keys.
            catalog.clear(); orders.clear(); acknowledged.clear(); sold = null
        }

        private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        /**
         * Posting to the main looper makes the callback run after the calling method has returned,
         * so nothing arrives until the test idles that looper.
         */
        private fun later(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)
    }

    override fun startConnection(listener: BillingClientStateListener) { later { listener.onBillingSetupFinished(ok) } }
    /**
     * Always ready and connected, even before startConnection and after endConnection.
     */
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun endConnection() {}
    /**
     * Reports every feature as supported.
     */
    override fun isFeatureSupported(feature: String) = ok

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // ProductDetails is made through its private String constructor, which parses a catalog
        // entry's JSON.
        val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        // Each requested product becomes a pair that is compared with the (productId, type) of
        // every catalog entry. A product that is not listed, or is listed under another type, is
        // left out without an error.
        val asked = params.zza().map { (it as QueryProductDetailsParams.Product).run { zza() to zzb() } }
        val details = catalog.values.filter { (it.getString("productId") to it.getString("type")) in asked }
        // Answers synchronously, with the details in catalog insertion order rather than in the
        // order asked.
        listener.onProductDetailsResponse(ok, details.map { constructor.newInstance(it.toString()) })
    }

    /**
     * Answers synchronously with the owned orders of the requested type, each freshly signed.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, orders.filter { it.type == params.zza() }.map(::purchase))

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Any token is recorded, even one that was never sold. Later purchase() calls report it as
        // acknowledged.
        acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(ok)
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The pending sale is taken and cleared at once, so each sell completes exactly one flow.
        // The product in params is ignored: the flow yields whatever was sold.
        val order = sold.also { sold = null }
        later {
            if (order == null) {
                // With no sale waiting, the user is treated as having cancelled: USER_CANCELED
                // with a null purchase list.
                listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
            } else {
                // The sale becomes owned before the listener hears of it, so a query made from
                // inside the callback already includes it.
                orders += order
                listener.onPurchasesUpdated(ok, mutableListOf(purchase(order)))
            }
        }
        // The launch itself always succeeds at once; the result comes later through the listener.
        return ok
    }

    // What the membership code doesn't call
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(p: String, l: PurchasesResponseListener) = TODO()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
}
