/*
 * Adds market prices to the PTV product page. After the base use case loads the page, the page's
 * product IDs are sent to the market repository as a Google subscription detail request, and the
 * returned details are merged into the page. Results that are not successes pass through
 * unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.allProducts
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class PtvGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : BaseProductUseCase(
    productRepository,
    ownedItemRepository,
    marketRepository,
    userRepository
) {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val result = super.getPage(accessToken)
        return when (result) {
            is Result.Success -> {
                val page = result.data
                // The same result object is returned, so prices reach the caller only through the
                // page that mergePrice works on.
                mergePrice(page)
                result
            }

            else -> result
        }
    }

    // Fills in the market prices of the subscription products shown on the page.
    private suspend fun mergePrice(page: ProductPage) {
        // A page of any other type throws IllegalArgumentException here, so getPage fails with an
        // exception instead of returning a Result.
        require(page is ProductPage.Ptv)
        if (page.products.isNullOrEmpty()) {
            return
        }
        val productIds = page.products.allProducts()
        // Products may be present yet yield no IDs, so this second check is needed.
        if (productIds.isNullOrEmpty()) {
            return
        }
        val req = ProductDetailRequest.Google(
            productIds,
            InApp.GoogleType.Subs.value,
        )
        // A failed detail lookup is ignored and the page is left without merged prices.
        when (val detailResult = marketRepository.getProductDetails(req)) {
            is Result.Success -> page.products.mergePrice(detailResult.data)
            else -> Unit
        }
    }
}
