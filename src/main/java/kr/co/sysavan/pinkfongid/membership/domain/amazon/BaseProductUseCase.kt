/*
 * Coordinates the Amazon product flow: it loads the product page, runs a purchase or a receipt
 * sync, and then reloads the page. Purchase and sync share one sequence. They take receipts from
 * the market repository, then refresh an access token only when the user is logged in. Next they
 * post the receipts through the owned-item repository and finally call getPage with that same
 * token. Any failed step returns its Result.Error at once, so later steps never run.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * Holds no state of its own, since the pre-live flag, login, tokens and cache all live in the
 * injected repositories, and it is open for subclassing.
 */
internal open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : ProductUseCase {

    override fun isPreLiveMode(): Boolean = productRepository.isPreLiveMode()

    override fun setPreLiveMode(isPreLiveMode: Boolean) = productRepository.setPreLiveMode(isPreLiveMode)

    override fun isLoggedIn(): Boolean = userRepository.isLoggedIn()

    override fun getRgToken(): String? = ownedItemRepository.getRgToken()

    override fun clearCache() {
        productRepository.clearCache()
    }

    override suspend fun getPage(
        accessToken: String?
    ): Result<ProductPage> {
        // The rg token is read from the owned-item repository on every call, so a receipt or
        // owned-item fetch made just before can affect the token sent here.
        val token = Token(
            accessToken,
            ownedItemRepository.getRgToken()
        )
        // The current pre-live flag is copied into the request, so calling setPreLiveMode changes
        // which request later page loads build.
        val request = ProductRequest(
            token,
            productRepository.isPreLiveMode()
        )

        return productRepository.fetchPage(request, true)
    }

    override suspend fun getPage(): Result<ProductPage> {
        // This refreshes without checking isLoggedIn first. The cast to Result.Error holds because
        // Result has only Success and Error, as the two-branch when below shows.
        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) return tokenResult as Result.Error

        return getPage(tokenResult.data)
    }

    override suspend fun <T : Request> login(request: T) {
        userRepository.login(request)
    }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Any other request type throws IllegalArgumentException, and the check smart-casts
        // request so request.product can be read.
        require(request is PurchaseRequest.Amazon)

        val params = PurchaseParams.Amazon(request.product)

        // A failed market purchase returns before any token refresh or receipt upload.
        val receipt = when (val purchaseResult = marketRepository.purchase(params)) {
            is Result.Success -> purchaseResult.data
            is Result.Error -> return purchaseResult
        }

        val isLoggedIn = userRepository.isLoggedIn()
        // A logged-out buyer still has the receipt posted, with a null token header and isLoggedIn
        // false.
        val accessToken =
            if (!isLoggedIn) null
            else {
                val tokenResult = userRepository.refreshToken(null)
                if (tokenResult !is Result.Success) return tokenResult as Result.Error
                tokenResult.data
            }

        return when (val receiptResult = ownedItemRepository.fetchReceipt(ReceiptRequest(
            Headers(accessToken),
            receipt,
            isLoggedIn
        ))) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> receiptResult
        }
    }

    override suspend fun sync(): Result<ProductPage> {
        val receiptsResult = marketRepository.fetchReceipt()
        if (receiptsResult !is Result.Success) {
            // A receipt-fetch failure is not returned directly; it goes to the fallback, which may
            // still recover it.
            return syncIfLoggedOutToAmazon(receiptsResult as Result.Error)
        }
        val receipts = receiptsResult.data

        val isLoggedIn = userRepository.isLoggedIn()
        val accessToken =
            if (!isLoggedIn) null
            else {
                val tokenResult = userRepository.refreshToken(null)
                if (tokenResult !is Result.Success) return tokenResult as Result.Error
                tokenResult.data
            }

        return when (val receiptResult = ownedItemRepository.fetchReceipt(ReceiptRequest(
            Headers(accessToken),
            receipts,
            isLoggedIn
        ))) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> receiptResult
        }
    }

    // When Amazon billing reports a logged-out user, fall back to the owned items of the signed-in account.
    private suspend fun syncIfLoggedOutToAmazon(
        error: Result.Error,
    ): Result<ProductPage> {
        // Only the pair of a logged-in account and an AmazonBillingLoggedOut error takes the
        // fallback; every other error is returned unchanged.
        if (userRepository.isLoggedIn() && error.error == State.AmazonBillingLoggedOut) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            val accessToken = tokenResult.data

            // With no Amazon receipts available, the account's owned items are fetched from the
            // server instead, and then the page is reloaded.
            return when (val ownedItemResult = ownedItemRepository.fetchOwnedItem(
                OwnedItemRequest(Headers(accessToken))
            )) {
                is Result.Success -> getPage(accessToken)
                is Result.Error -> ownedItemResult
            }
        } else {
            return error
        }
    }
}
