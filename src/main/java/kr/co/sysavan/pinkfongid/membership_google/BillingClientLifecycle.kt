/*
 * Wraps one Play Billing client for the whole process, ties its connection to the process
 * lifecycle, and offers suspend calls for product details, purchase queries, purchase history,
 * purchase flows and consumption. getInstance creates the single instance and registers it with
 * ProcessLifecycleOwner, whose onCreate builds the client and starts connecting; every other
 * member needs that to have happened first. Connection callbacks reset or grow a retry delay. Once
 * setup succeeds, they query owned purchases and acknowledge the eligible ones in the background.
 * Purchase updates from the client go into an unbounded channel, which launchBillingFlow reads
 * after it starts a flow.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResult
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kr.co.sysavan.pinkfongid.membership.util.Common
import kr.co.sysavan.sscore.SSActivityLifeCycle

@SuppressLint("StaticFieldLeak")
class BillingClientLifecycle private constructor(private val app: Application) : DefaultLifecycleObserver,
    PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        /**
         * Double-checked locking: the volatile read skips the lock once INSTANCE is set, and the
         * second check inside synchronized keeps two racing callers from building two instances.
         * Any later Application argument is ignored.
         */
        fun getInstance(app: Application): BillingClientLifecycle =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(app).also {
                    INSTANCE = it
                    // Adding the observer replays the lifecycle events the process has already
                    // passed, so onCreate runs here and billingClient is built before any caller
                    // can use it.
                    ProcessLifecycleOwner.get().lifecycle.addObserver(it)
                }
            }
    }

    /**
     * Set only in onCreate; any member that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * SupervisorJob keeps one failed acknowledgement or query coroutine from cancelling its
     * siblings.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Delay before the next reconnect attempt. It doubles after each foreground retry, up to 32
     * seconds, and goes back to 1 second after a successful setup.
     */
    private var retryConnectMillis: Long = 1_000

    /**
     * With unlimited capacity, trySend in onPurchasesUpdated never fails for lack of room. Results
     * wait here until launchBillingFlow receives them in arrival order.
     */
    private val purchaseUpdateChannel: Channel<PurchaseResult> = Channel(Channel.UNLIMITED)

    /*** LifeCycle Event  ***/
    override fun onCreate(owner: LifecycleOwner) {
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        connectToPlayBillingService()
    }

    override fun onStart(owner: LifecycleOwner) {
        // The client was built in onCreate, so this check only decides whether to start a new
        // connection.
        if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            // reconnect when the app comes back with a disconnected client
            connectToPlayBillingService()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Once the scope is cancelled, later launches from callbacks do not run.
        scope.cancel()
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /*** BillingClient Delegate method ***/

    // BillingClientStateListener
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Common.v("onBillingSetupFinished: $responseCode $debugMessage")
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.
            retryConnectMillis = 1_000
            // check owned purchases
            scope.launch {
                queryPurchasesAndAcknowledge()
            }
        }
    }

    // BillingClientStateListener
    override fun onBillingServiceDisconnected() {
        Common.v("onBillingServiceDisconnected")
        // Runs on Main, and the retry is skipped entirely when the app is in the background.
        // onStart reconnects later if the client is still DISCONNECTED.
        scope.launch(Dispatchers.Main) {
            delay(retryConnectMillis)
            // only retry while the app is in the foreground
            if (!SSActivityLifeCycle.isOnForeground()) return@launch
            // The current value is used for the delay before it is doubled, so successive waits
            // are 1000, 2000, 4000, 8000, 16000, 32000, then 32000 ms.
            retryConnectMillis = (2 * retryConnectMillis).coerceAtMost(32_000)
            connectToPlayBillingService()
        }
    }

    /*** BillingClient Service connect method  ***/
    private fun connectToPlayBillingService(): Boolean {
        Common.v("connectToPlayBillingService")
        // Returns true only when a new connection attempt was started. A client that is already
        // ready gives false.
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }

    private fun isSubscriptionSupported(): Boolean {
        val featureResult =
            billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        // On SERVICE_DISCONNECTED the result is whatever connectToPlayBillingService returns, so a
        // started reconnect counts as supported.
        return when (featureResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                true
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            else -> {
                val detail = featureResult.debugMessage
                Common.v("isSubscriptionSupported( } detail: $detail")
                false
            }
        }
    }

    /*** access BillingClient  ***/
    suspend fun queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
        Common.v("queryProductDetails")
        return billingClient.queryProductDetails(params)
    }

    /**
     * Returns null when the client is not ready; failed queries come back in the map. Acknowledgement is
     * launched in the background, so the returned purchases may not be acknowledged yet.
     */
    suspend fun queryPurchasesAndAcknowledge(): Map<String, PurchasesResult>? {
        // Null means either the client is not ready or no product types were queried. Callers such
        // as consumeWith treat both as no result.
        if (!billingClient.isReady) { return null }

        val result = queryPurchases()
        if (result.isEmpty()) { return null }

        val purchaseList = mutableListOf<Purchase>()
        // Merges INAPP and SUBS purchases into one list, so acknowledgement covers both types in a
        // single pass.
        result.values.forEach {
            purchaseList.addAll(it.purchasesList)
        }
        if (purchaseList.isEmpty()) {
            Common.v("queryPurchases: null purchase list")
        }
        acknowledgePurchaseAsync(purchaseList)
        return result
    }

    // Check inapp, subs purchases and return the place of purchases
    private suspend fun queryPurchases(): Map<String, PurchasesResult> {
        val resultMap = hashMapOf<String, PurchasesResult>()
        val inappParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        // Failed queries are kept too, so that the caller sees them
        resultMap[BillingClient.ProductType.INAPP] = billingClient.queryPurchasesAsync(inappParams)

        // Without subscription support, the map holds only the INAPP key. Callers must not assume
        // SUBS is present.
        val areSubscriptionsSupported = isSubscriptionSupported()
        if (!areSubscriptionsSupported) { return resultMap }

        val subsParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        resultMap[BillingClient.ProductType.SUBS] = billingClient.queryPurchasesAsync(subsParams)
        return resultMap
    }

    /**
     * Same shape as queryPurchases: INAPP is always queried, and SUBS is added only when
     * isSubscriptionSupported returns true.
     */
    suspend fun fullQueryPurchaseHistory(): HashMap<String, PurchaseHistoryResult> {
        val resultMap = hashMapOf<String, PurchaseHistoryResult>()
        val inappParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        resultMap[BillingClient.ProductType.INAPP] = billingClient.queryPurchaseHistory(inappParams)

        val areSubscriptionsSupported = isSubscriptionSupported()
        if (areSubscriptionsSupported) {
            val subsParams = QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            resultMap[BillingClient.ProductType.SUBS] = billingClient.queryPurchaseHistory(subsParams)
        }

        Common.v("full query purchase history $resultMap")
        return resultMap
    }

    // PurchaseListener
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Common.v("onPurchasesUpdated: $responseCode $debugMessage")
        // Only OK triggers acknowledgement, but the result is still sent below for every response
        // code, including cancellations and errors.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // will be handled on a new purchase or restored from a user
                acknowledgePurchaseAsync(purchases)
            }
        }
        purchaseUpdateChannel.trySend(PurchaseResult(billingResult, purchases))
    }

    private fun acknowledgePurchaseAsync(purchaseList: List<Purchase>?) {
        Common.v("acknowledgePurchase: ${purchaseList?.size} purchase(s)")
        if (purchaseList.isNullOrEmpty()) {
            Common.v("onPurchasesUpdated: null purchase list")
            return
        }

        // Keeps tokens for purchases that are PURCHASED, have a passing signature check and are
        // not yet acknowledged. For example, a list holding one acknowledged and one pending
        // purchase yields no tokens, so nothing is launched.
        val okStateTokenList = purchaseList.filter {
            isAvailablePurchase(it)
        }.filter {
            !it.isAcknowledged
        }.map{
            it.purchaseToken
        }

        if (okStateTokenList.isEmpty()) { return }

        scope.launch {
            // Tokens are acknowledged one after another in a single coroutine, and each response
            // is only passed to Common.v, not returned.
            okStateTokenList.forEachIndexed { _, purchaseToken ->
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build()
                Common.v("acknowledge params : ${params.purchaseToken}")
                val result = billingClient.acknowledgePurchase(params)
                Common.v("ack result : ${result.responseCode} / ${result.debugMessage}")
            }
        }
    }

    private fun isAvailablePurchase(purchase: Purchase): Boolean {
        // The PURCHASED check repeats the one inside isSignatureValid, so the result equals
        // isSignatureValid(purchase).
        return isSignatureValid(purchase) && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }

    private fun isSignatureValid(purchase: Purchase): Boolean {
        // Security.verifyPurchase runs only for PURCHASED purchases; any other state gives false
        // without checking.
        return if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            Security.verifyPurchase(purchase.originalJson, purchase.signature)
        } else {
            false
        }
    }

    suspend fun launchBillingFlow(activity: Activity, params: BillingFlowParams): PurchaseResult {
        Common.v("launchBillingFlow start")
        if (!billingClient.isReady) {
            Common.v("launchBillingFlow: BillingClient is not ready")
        }
        // The flow is launched even when the client is not ready. The returned BillingResult is
        // used only in the message below.
        val billingResult = billingClient.launchBillingFlow(activity, params)
        Common.v("launchBillingFlow: BillingResponse ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Suspends until onPurchasesUpdated sends a result. This takes the oldest queued result,
        // which may come from an earlier update rather than this flow.
        return purchaseUpdateChannel.receive()
    }

    suspend fun consumeWith(product: String): ConsumeResult? {
        // Re-queries owned purchases first, which also starts acknowledgement. Then it takes the
        // first INAPP purchase whose products include the given id, and returns null at any
        // missing step.
        val purchases = queryPurchasesAndAcknowledge() ?: return null
        val inAppPurchases = purchases[BillingClient.ProductType.INAPP] ?: return null
        val purchase = inAppPurchases.purchasesList?.firstOrNull {
            it.products.contains(product)
        } ?: return null
        val token = purchase.purchaseToken ?: return null

        return consume(token)
    }

    /**
     * Consumes the purchase without checking whether the client is ready.
     */
    suspend fun consume(purchaseToken: String): ConsumeResult {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        return billingClient.consumePurchase(params)
    }
}
