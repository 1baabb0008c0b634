/*
 * Wraps a BillingClientLifecycle so callers can buy subscriptions and non-consumable products,
 * look up product prices, restore purchases and consume items, each through a fire-and-forget call
 * that reports back through the params' optional callback. Every public entry point launches a
 * coroutine on the main-thread scope, sends store queries to the lifecycle (some on the IO
 * dispatcher), and then invokes the callback on the main thread. Billing response codes are turned
 * into the shared State values by responseCodeAsState, and anything other than OK counts as
 * failure. Store Purchase and history objects are reshaped into IAPReceipts.Google, whose receipts
 * carry only the first product id of each purchase.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

/**
 * All calls that reach the store go through lifecycle, which is internal, so the same connection
 * is reused for queries, purchase flows and consumption.
 */
class GoogleBillingHelper(internal val lifecycle: BillingClientLifecycle) {

    /**
     * The Main dispatcher lets callbacks run on the UI thread and lets launchBillingFlow receive
     * the activity from the thread it belongs to; the scope is never cancelled here, so a launched
     * job runs until it finishes.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Only the Subs and NonConsume variants are handled, and any other Google variant throws
     * NotImplementedError straight away, before any coroutine is launched.
     */
    fun purchase(params: MarketPurchaseParams.Google) {
        when (params) {
            is MarketPurchaseParams.Google.Subs -> purchaseSubs(params)
            is MarketPurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    /**
     * Runs in three steps: it resolves the single product's details, builds flow params (adding a
     * replacement when an old receipt is given), and launches the purchase UI, then maps the
     * outcome for the callback.
     */
    private fun purchaseSubs(params: MarketPurchaseParams.Google.Subs) = scope.launch {
        val productDetailResult = getProductDetail(params.product, params.type)
        // A failed detail lookup is passed to the callback unchanged, so the caller sees the
        // query's state, for example InvalidItem when the store returns no matching id.
        if (productDetailResult is Result.Error) {
            params.callback?.invoke(productDetailResult)
            return@launch
        }
        val productDetail = (productDetailResult as Result.Success).data

        // Uses only the first subscription offer; a product with no offers gets an empty token.
        val offerToken = productDetail.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
        val paramsList = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .setOfferToken(offerToken)
                .build()
        )
        // With params.oldReceipt set, the new subscription replaces the old one instead of being
        // bought alongside it.
        val billingParams = createBillingParamsForSubs(paramsList, params.oldReceipt)
        val result = lifecycle.launchBillingFlow(params.activity, billingParams)
        val code = result.billingResult.responseCode
        val purchases = result.purchases

        // Any code other than OK becomes an error state, for example USER_CANCELED gives
        // PurchaseUserCanceled. On OK, a null purchases list still succeeds and yields an empty
        // receipt list.
        val callbackResult = when (val status = responseCodeAsState(code)) {
            State.Ok -> {
                if (isBillingResultFail(code)) {
                    Result.error(responseCodeAsState(code))
                } else {
                    Result.success(purchasesAsReceipts(purchases, params.type))
                }
            }
            else -> Result.error(status)
        }
        params.callback?.invoke(callbackResult)
    }

    /**
     * Follows the same steps as purchaseSubs, but builds in-app flow params with no offer token
     * and no replacement of an old purchase.
     */
    private fun purchaseNonConsume(params: MarketPurchaseParams.Google.NonConsume) = scope.launch {
        val productDetailResult = getProductDetail(params.product, params.type)
        if (productDetailResult is Result.Error) {
            params.callback?.invoke(productDetailResult)
            return@launch
        }
        val productDetail = (productDetailResult as Result.Success).data

        // Non-consumable products have no subscription offers: Billing 7 takes the one-time offer
        // itself, and refuses an empty offer token.
        val paramsList = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .build()
        )
        // No subscription update params are set here, because replacement only applies to
        // subscriptions.
        val billingParams = createBillingParamsForInApp(paramsList)
        val result = lifecycle.launchBillingFlow(params.activity, billingParams)
        val code = result.billingResult.responseCode
        val purchases = result.purchases

        val callbackResult = when (val status = responseCodeAsState(code)) {
            State.Ok -> {
                if (isBillingResultFail(code)) {
                    Result.error(responseCodeAsState(code))
                } else {
                    Result.success(purchasesAsReceipts(purchases, params.type))
                }
            }
            else -> Result.error(status)
        }
        params.callback?.invoke(callbackResult)
    }

    /**
     * Queries a one-item list and returns only the entry whose productId equals the requested id.
     * If the query succeeds but no entry matches, or the list is empty, the result is InvalidItem.
     */
    private suspend fun getProductDetail(product: String, type: String): Result<ProductDetails> {
        return when (val productDetailsResult = getProductDetails(listOf(product), type)) {
            is Result.Error -> productDetailsResult
            is Result.Success -> productDetailsResult.data.firstOrNull { it.productId == product }?.let {
                Result.success(it)
            } ?: Result.error(State.InvalidItem)
        }
    }

    /**
     * The same product type is applied to every id, so one call cannot mix subscriptions and
     * in-app products. A failed response code is mapped through responseCodeAsState, and a null
     * list with OK becomes UnknownError.
     */
    private suspend fun getProductDetails(productList: List<String>, type: String): Result<List<ProductDetails>> {
        val products = productList.map { id ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(type)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        val result = lifecycle.queryProductDetails(params)
        val code = result.billingResult.responseCode
        if (isBillingResultFail(code)) {
            return Result.error(responseCodeAsState(code))
        }
        val productDetails = result.productDetailsList ?: return Result.error(State.UnknownError)
        return Result.success(productDetails)
    }

    /**
     * Public price lookup that runs the query on the IO dispatcher and returns to the main scope
     * to build the result.
     */
    fun getProductDetailsAsync(params: ProductDetailParams.Google) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                val productList = params.productList.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(params.type)
                        .build()
                }

                lifecycle.queryProductDetails(
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()
                )
            }

            // Unlike getProductDetails, every failing response code here, whether from a
            // disconnect or a cancel, is reported as InvalidItem instead of being mapped.
            if (isBillingResultFail(result.billingResult.responseCode)) {
                params.callback?.invoke(Result.error(State.InvalidItem))
                return@launch
            }

            val productDetailsList = result.productDetailsList
            if (productDetailsList == null) {
                params.callback?.invoke(Result.error(State.UnknownError))
                return@launch
            }

            // The price fields come from the first pricing phase of the first subscription offer,
            // and otherwise from the one-time offer. For an in-app product,
            // subscriptionOfferDetails is null, so the price, micros and currency come from
            // oneTimePurchaseOfferDetails and subscriptionPeriod is "". If neither offer exists,
            // the fields fall back to "", 0L and "".
            val list = productDetailsList.map {
                val pricingPhase = it.subscriptionOfferDetails?.first()?.pricingPhases?.pricingPhaseList?.first()
                ProductDetail.Google(
                    price = pricingPhase?.formattedPrice ?: it.oneTimePurchaseOfferDetails?.formattedPrice ?: "",
                    priceAmountMicros = pricingPhase?.priceAmountMicros ?: it.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L,
                    priceCurrencyCode = pricingPhase?.priceCurrencyCode ?: it.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "",
                    productId = it.productId,
                    subscriptionPeriod = pricingPhase?.billingPeriod ?: "",
                    title = it.title,
                    type = it.productType,
                )
            }

            params.callback?.invoke(Result.success(list))
        }
    }

    /**
     * Sets only the product list, which is enough for a one-time purchase.
     */
    private fun createBillingParamsForInApp(productDetailsParamsList: List<ProductDetailsParams>): BillingFlowParams {
        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
    }

    /**
     * Sets the product list and, when an old receipt is present, a SubscriptionUpdateParams that
     * uses its token as the purchase to replace.
     */
    private fun createBillingParamsForSubs(
        productDetailsParamsList: List<ProductDetailsParams>,
        oldReceipt: OldReceipt.Google?,
    ): BillingFlowParams {
        val builder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)

        if (oldReceipt != null) {
            // WITH_TIME_PRORATION applies the change at once and credits the unused time of the
            // old subscription toward the new one.
            val oldPurchaseParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldReceipt.token)
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build()
            builder.setSubscriptionUpdateParams(oldPurchaseParams)
        }
        return builder.build()
    }

    /**
     * Every receipt gets the caller's type, since a Purchase here is not paired with a type. A
     * purchase holding several products is recorded under products[0] only, and a null list gives
     * empty receipt data rather than an error.
     */
    private fun purchasesAsReceipts(
        purchases: List<Purchase>?,
        type: String,
    ): IAPReceipts {
        return IAPReceipts.Google(
            receiptData = IAPReceiptData.Google(
                receipts = purchases?.map { purchase ->
                    IAPReceipt.Google(
                        product = purchase.products[0],
                        token = purchase.purchaseToken,
                        productType = type,
                        orderId = purchase.orderId,
                        purchaseTime = purchase.purchaseTime,
                        developerPayload = purchase.developerPayload,
                    )
                } ?: emptyList()
            )
        )
    }

    /**
     * Reads current purchases through queryPurchasesAndAcknowledge, whose map is keyed by product
     * type, and turns every purchase into a receipt tagged with its key.
     */
    fun cachedQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {
        val receiptResults = lifecycle.queryPurchasesAndAcknowledge()

        // A null map from the lifecycle means the store could not be queried at all (no billing
        // client ready) and is reported as GoogleBillingUnavailable.
        if (receiptResults == null) {
            params.callback?.invoke(Result.error(State.GoogleBillingUnavailable))
            return@launch
        }

        // The result is all-or-nothing: if any product type's query fails, no receipts are
        // returned, and the error state comes from the first failing entry in the map's iteration
        // order.
        val failResults = receiptResults.values.filter {
            isBillingResultFail(it.billingResult.responseCode)
        }

        val callbackResult = if (failResults.isEmpty()) {
            val receipts = receiptResults.flatMap { entry ->
                entry.value.purchasesList.map { purchase ->
                    IAPReceipt.Google(
                        product = purchase.products[0],
                        token = purchase.purchaseToken,
                        productType = entry.key,
                        orderId = purchase.orderId,
                        purchaseTime = purchase.purchaseTime,
                        developerPayload = purchase.developerPayload,
                    )
                }
            }
            Result.success(IAPReceipts.Google(IAPReceiptData.Google(receipts)))
        } else {
            Result.error(responseCodeAsState(failResults.first().billingResult.responseCode))
        }
        params.callback?.invoke(callbackResult)
    }

    /**
     * Restores from purchase history instead of current purchases, running the lifecycle call on
     * the IO dispatcher; the map here is non-null, so there is no unavailable branch.
     */
    fun fullQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {
        val receiptResults = withContext(Dispatchers.IO) {
            lifecycle.fullQueryPurchaseHistory()
        }

        // As with the cached query, one failing product type makes the whole restore fail with
        // that type's mapped state.
        val failResults = receiptResults.values.filter {
            isBillingResultFail(it.billingResult.responseCode)
        }

        val callbackResult = if (failResults.isEmpty()) {
            // A null record list for a type adds no receipts. orderId is always set to null for
            // these records, while type, token, time and payload are copied.
            val receipts = receiptResults.flatMap { entry ->
                entry.value.purchaseHistoryRecordList?.map { purchase ->
                    IAPReceipt.Google(
                        product = purchase.products[0],
                        token = purchase.purchaseToken,
                        productType = entry.key,
                        orderId = null,
                        purchaseTime = purchase.purchaseTime,
                        developerPayload = purchase.developerPayload,
                    )
                }.orEmpty()
            }
            Result.success(IAPReceipts.Google(IAPReceiptData.Google(receipts)))
        } else {
            Result.error(responseCodeAsState(failResults.first().billingResult.responseCode))
        }
        params.callback?.invoke(callbackResult)
    }

    /**
     * Consumes the purchase matched to params.product on the IO dispatcher, and a null return from
     * consumeWith is reported as PurchaseUnavailable.
     */
    fun consume(params: ConsumeParams.Google) = scope.launch {
        val purchase = withContext(Dispatchers.IO) {
            lifecycle.consumeWith(params.product)
        }

        val callbackResult = if (purchase == null) {
            Result.error(State.PurchaseUnavailable)
        } else {
            when (val state = responseCodeAsState(purchase.billingResult.responseCode)) {
                // ITEM_NOT_OWNED is treated as success, so consuming something already consumed
                // still succeeds. The raw responseCode and debugMessage are passed on so that the
                // caller can tell this apart from a real consumption.
                State.Ok, State.GoogleItemNotOwned -> Result.success(
                    ConsumeResult.Google(
                        purchaseToken = purchase.purchaseToken,
                        responseCode = purchase.billingResult.responseCode,
                        debugMessage = purchase.billingResult.debugMessage,
                    )
                )
                else -> Result.error(state)
            }
        }
        params.callback?.invoke(callbackResult)
    }

    /**
     * Maps codes many-to-one: SERVICE_DISCONNECTED and BILLING_UNAVAILABLE both become
     * GoogleBillingUnavailable, and any code not listed, such as a generic error, becomes
     * PurchaseUnavailable.
     */
    private fun responseCodeAsState(responseCode: Int): State {
        return when (responseCode) {
            SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
            OK -> State.Ok
            USER_CANCELED -> State.PurchaseUserCanceled
            BILLING_UNAVAILABLE -> State.GoogleBillingUnavailable
            ITEM_UNAVAILABLE -> State.InvalidItem
            ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
            ITEM_NOT_OWNED -> State.GoogleItemNotOwned
            else -> State.PurchaseUnavailable
        }
    }

    /**
     * Treats every code except OK as failure, including ITEM_ALREADY_OWNED and USER_CANCELED, so
     * callers decide separately which non-OK codes to accept, as consume does.
     */
    private fun isBillingResultFail(responseCode: Int): Boolean {
        return responseCode != OK
    }

}
