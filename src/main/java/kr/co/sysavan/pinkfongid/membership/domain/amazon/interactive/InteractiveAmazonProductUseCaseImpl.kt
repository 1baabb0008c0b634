/*
 * Extends the base Amazon product use case for interactive pages. getPage loads the page through
 * the base class and, on success, asks the market repository for Amazon details of every product
 * on it, then merges the prices in. A failed detail lookup is ignored, and the base result is
 * returned either way. deleteOwnedItems sends an Amazon delete request built from the owned-item
 * repository's token and the user's owner id.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon.interactive

import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.allProducts
import kr.co.sysavan.pinkfongid.membership.data.mergePrice
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.amazon.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class InteractiveAmazonProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(
    productRepository, ownedItemRepository, marketRepository, userRepository
), OwnedItemDeletable {

    /**
     * Returns the base result object itself; only a success gets its page passed to mergePrice.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val result = super.getPage(accessToken)
        when (result) {
            is Result.Success -> {
                mergePrice(result.data)
            }
            else -> {}
        }
        return result
    }

    private suspend fun mergePrice(page: ProductPage) {
        // Throws IllegalArgumentException for any other page type and smart-casts page so its
        // products can be read.
        require(page is ProductPage.Interactive)
        if (page.products.isNullOrEmpty()){
            return
        }

        // The product list can be non-empty yet flatten to nothing, so it is checked again here.
        val allProducts = page.products.allProducts()
        if (allProducts.isNullOrEmpty()){
            return
        }

        val request = ProductDetailRequest.Amazon(allProducts)
        // On any non-success result the page keeps whatever prices it already had.
        val result = marketRepository.getProductDetails(request)
        when(result){
            is Result.Success -> {
                page.products.mergePrice(result.data)
            }
            else -> {}
        }
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        // Any other repository type ends here with UnknownError, before user info is read.
        if (marketRepository !is MarketRepositoryImpl) {
            return Result.error(State.UnknownError)
        }

        val info = userRepository.getInfo(null)
        // Stays 0 when the user info is not a PidUserInfo, and that 0 is sent in the request.
        var ownerId = 0L
        if(info is PidUserInfo) {
            ownerId = info.ownerId
        }
        val request = DeleteOwnedItemsRequest.Amazon(ownedItemRepository.getRgToken(), ownerId)
        return ownedItemRepository.deleteOwnedItems(request)
    }
}
