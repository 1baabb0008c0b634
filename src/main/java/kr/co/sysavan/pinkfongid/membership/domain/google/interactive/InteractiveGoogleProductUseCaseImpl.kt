/*
 * Extends the base product use case for the interactive Google catalogue. After the base page load
 * succeeds, it asks the market for product details once per Google product type and merges the
 * prices into that same page before returning it. It also clears owned items, optionally consuming
 * a purchase first, by sending a delete request built from a stored token and the user's owner id.
 * Both delete paths return UnknownError unless the market repository is a MarketRepositoryImpl.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google.interactive

import kr.co.sysavan.pinkfongid.membership.data.InApp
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
import kr.co.sysavan.pinkfongid.membership.domain.google.BaseProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

internal class InteractiveGoogleProductUseCaseImpl(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : BaseProductUseCase(productRepository, ownedItemRepository, marketRepository, userRepository),
    OwnedItemDeletable.Google {

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val result = super.getPage(accessToken)

        if (result is Result.Success) {
            val products = result.data

            // The prices are merged into the page held by result, so the returned Success carries
            // them. Failed price lookups still leave the result a Success.
            mergePrice(products)
        }

        return result
    }

    // Fills in market prices for every Google product type.
    private suspend fun mergePrice(products: ProductPage) {
        // Throws IllegalArgumentException if the base page is any other ProductPage subtype, so
        // this use case only works with interactive pages.
        require(products is ProductPage.Interactive)

        val interactiveProducts = products.products

        if (interactiveProducts.isNullOrEmpty()) {
            return
        }

        val allProducts = interactiveProducts.allProducts()

        if (allProducts.isNullOrEmpty()) {
            return
        }

        // Sends one request per GoogleType with the same product list. A type whose lookup fails
        // is skipped, and the other types still merge their prices.
        InApp.GoogleType.values().forEach { type ->
            val request = ProductDetailRequest.Google(allProducts, type.value)

            val result = marketRepository.getProductDetails(request)

            if (result is Result.Success) {
                interactiveProducts.mergePrice(result.data)
            }
        }
    }

    override suspend fun deleteOwnedItemsWithConsume(product: String): Result<DeleteOwnedItemsResponse> {
        val googleRepository =
            marketRepository as? MarketRepositoryImpl ?: return Result.error(State.UnknownError)

        val consumeResult = googleRepository.consume(product)

        return when (consumeResult) {
            is Result.Error -> {
                val errorState = consumeResult.error

                // An item the market reports as not owned needs no consuming, so deletion goes
                // ahead. Any other consume error is returned without deleting anything.
                if (errorState == State.GoogleItemNotOwned) {
                    deleteOwnedItems()
                }
                else {
                    consumeResult
                }
            }
            else -> {
                deleteOwnedItems()
            }
        }
    }

    override suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse> {
        if (marketRepository !is MarketRepositoryImpl) return Result.error(State.UnknownError)

        val getInfoResult = userRepository.getInfo(null)
        // Falls back to 0L when the info is not a PidUserInfo or has no ownerId, so the request is
        // still sent.
        val ownerId = (getInfoResult as? PidUserInfo)?.ownerId ?: 0L
        val request = DeleteOwnedItemsRequest.Google(ownedItemRepository.getRgToken(), ownerId)

        return ownedItemRepository.deleteOwnedItems(request)
    }
}
