/*
 * Adapts a MarketRemote to MarketRepository. Receipt restores and purchases are forwarded to the
 * remote. A success is passed back through Result.success with the same data, and an error is
 * returned unchanged. Routing of a purchase depends on the runtime subtype of its params.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote

internal class MarketRepositoryImpl(private val remote: MarketRemote) : MarketRepository {
    override suspend fun fetchReceipt(): Result<IAPReceipts> {
        // The receipts come from remote.restore(). The when covers only Success and Error without
        // an else, so those are the only Result cases.
        return when (val result = remote.restore()) {
            is Result.Success -> Result.success(result.data)
            is Result.Error -> result
        }
    }

    /**
     * Google subscriptions and Google in-app go through the rewrapping helpers. Amazon params go
     * straight to remote.purchaseInApp, whose Result is returned as is. Any other subtype yields
     * State.UnknownError without calling the remote.
     */
    override suspend fun <T : PurchaseParams> purchase(params: T): Result<IAPReceipts> = when (params) {
        is PurchaseParams.Google.Subs -> purchaseSubs(params)
        is PurchaseParams.Google.GoogleInApp -> purchaseInApp(params)
        is PurchaseParams.Amazon -> remote.purchaseInApp(params)
        else -> Result.error(State.UnknownError)
    }

    private suspend fun <T: PurchaseParams> purchaseSubs(params: T): Result<IAPReceipts> {
        return when (val result = remote.purchaseSubs(params)) {
            is Result.Success -> Result.success(result.data)
            is Result.Error -> result
        }
    }

    private suspend fun <T: PurchaseParams> purchaseInApp(params: T): Result<IAPReceipts> {
        return when (val result = remote.purchaseInApp(params)) {
            is Result.Success -> Result.success(result.data)
            is Result.Error -> result
        }
    }

    override suspend fun <T: ProductDetailRequest> getProductDetails(request: T): Result<List<ProductDetail>> {
        return remote.getProductDetails(request)
    }

    /**
     * This method is not declared in MarketRepository, so it can only be called through a
     * reference typed as MarketRepositoryImpl. The remote's result is returned untouched.
     */
    suspend fun consume(product: String) : Result<ConsumeResult> {
        return remote.consume(product)
    }
}
