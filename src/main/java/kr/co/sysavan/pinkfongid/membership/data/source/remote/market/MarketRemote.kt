/*
 * Declares the market operations the membership data layer relies on: buying subscriptions and
 * in-app products, restoring past receipts, consuming a product and fetching product details. Each
 * operation suspends and returns a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

internal interface MarketRemote {

    suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts>

    suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts>

    suspend fun restore(): Result<IAPReceipts>

    suspend fun consume(product: String): Result<ConsumeResult>

    /**
     * The Amazon implementation accepts only a ProductDetailRequest.Amazon here.
     */
    suspend fun <T: Request?> getProductDetails(request: T): Result<List<ProductDetail>>
}
