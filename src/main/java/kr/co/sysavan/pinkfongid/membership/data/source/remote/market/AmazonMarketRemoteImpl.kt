/*
 * Bridges the Amazon market manager's callback-based purchase, restore and product-detail calls
 * into suspending functions that return Results. Each operation builds a params object carrying a
 * callback, hands it to MarketManager, and suspends until that callback resumes the coroutine with
 * its Result. Exceptions thrown while waiting, including cancellation of the waiting coroutine,
 * are caught and turned into error Results instead of being propagated.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal class AmazonMarketRemoteImpl constructor(
    private val marketManager: MarketManager
) : MarketRemote {

    /**
     * Subscriptions take the same path as in-app products: both go through purchaseInternal and
     * MarketManager.purchaseInapp.
     */
    override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    override suspend fun restore(): Result<IAPReceipts> {
        return try {
            // Suspends until the market manager reports back through the callback.
            suspendCancellableCoroutine { continuation ->
                val param = RestoreParams.Amazon.Builder()
                    .setCallback { result: Result<IAPReceipts> ->
                        continuation.resume(result)
                    }
                    .setReset(true)
                    .build()

                marketManager.restoreInappPurchases(param)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun consume(product: String): Result<ConsumeResult> {
        return Result.error(State.UnknownError)
    }

    override suspend fun <T : Request?> getProductDetails(request: T): Result<List<ProductDetail>> {
        // This check sits outside the try, so a request of another type throws
        // IllegalArgumentException to the caller instead of becoming an error Result. It also
        // smart-casts request so that productList can be read below.
        require(request is ProductDetailRequest.Amazon)

        return try {
            // The market manager must invoke the callback exactly once, because a second resume on
            // the same continuation throws IllegalStateException.
            suspendCancellableCoroutine { continuation ->
                val params = ProductDetailParams.Amazon.Builder()
                    .setProductList(request.productList)
                    .setCallback { result: Result<List<ProductDetail>> ->
                        continuation.resume(result)
                    }
                    .build()

                marketManager.getProductDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }

    /**
     * Only params.product is forwarded to the market manager.
     */
    private suspend fun purchaseInternal(params: PurchaseParams): Result<IAPReceipts> {
        return try {
            suspendCancellableCoroutine { continuation ->
                MarketPurchaseParams.Amazon(
                    product = params.product,
                    callback = { result: Result<IAPReceipts> ->
                        continuation.resume(result)
                    }
                ).also(marketManager::purchaseInapp)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }
}
