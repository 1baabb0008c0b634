/*
 * Declares the store-side operations the use cases rely on: restoring receipts, purchasing with
 * store-specific params and looking up product details, each suspending and reporting failure
 * through Result.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest

interface MarketRepository {
    suspend fun fetchReceipt(): Result<IAPReceipts>
    suspend fun <T: PurchaseParams> purchase(params: T): Result<IAPReceipts>
    suspend fun <T: ProductDetailRequest> getProductDetails(request: T): Result<List<ProductDetail>>
}
