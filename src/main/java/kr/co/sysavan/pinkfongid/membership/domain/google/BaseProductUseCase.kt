/*
 * Turns Google Play purchases and receipts into a refreshed product page by coordinating the user,
 * market, owned-item and product repositories. Purchase and sync both follow the same path: get
 * receipts from the market, refresh the access token only for logged-in users, send the receipts
 * to the server, then fetch the product page again. Each step returns the first Result.Error it
 * meets, so later steps never run after a failure. If logged-in users cannot reach Google billing,
 * owned items are fetched again from the server instead. The remaining methods pass straight
 * through to a single repository.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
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

internal open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : ProductUseCase {

    /**
     * The request pairs the given token, which may be null, with the stored rg token, and reads
     * the pre-live flag on every call, so setPreLiveMode affects the next fetch.
     */
    override suspend fun getPage(
        accessToken: String?,
    ): Result<ProductPage> = ProductRequest(
        token = Token(
            accessToken,
            rgToken = ownedItemRepository.getRgToken(),
        ),
        isPreLive = productRepository.isPreLiveMode(),
    ).let { request ->
        productRepository.fetchPage(request, true)
    }

    override suspend fun getPage(): Result<ProductPage> {
        val tokenResult = userRepository.refreshToken(null)
        // The cast relies on Result having only Success and Error, as the exhaustive when blocks
        // below show.
        if (tokenResult !is Result.Success) return tokenResult as Result.Error
        return getPage(tokenResult.data)
    }

    override suspend fun <T : Request> purchase(
        request: T,
    ): Result<ProductPage> {
        // Any non-Google request throws IllegalArgumentException here; the smart cast then lets
        // the when cover only Subs and NcItem without an else branch.
        require(request is PurchaseRequest.Google)
        val params = when (request) {
            is PurchaseRequest.Google.Subs -> PurchaseParams.Google.Subs.Builder(request.activity)
                .setProduct(request.product)
                .setOldReceipt(request.oldReceipt)
                .build()
            is PurchaseRequest.Google.NcItem -> PurchaseParams.Google.NonConsume.Builder(request.activity)
                .setProduct(request.product)
                .build()
        }
        // The market purchase runs first, and its error is returned unchanged before any token or
        // server call is made.
        val receipts: IAPReceipts = when (val purchaseResult = marketRepository.purchase(params = params)) {
            is Result.Success -> purchaseResult.data
            is Result.Error -> return purchaseResult
        }
        val loggedIn = userRepository.isLoggedIn()
        // Logged-out users skip the token refresh and send a null header with isLoggedIn false; a
        // failed refresh ends the call after the market purchase has already finished.
        val accessToken: String? = if (loggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else null
        val receiptResult = ReceiptRequest(
            header = Headers(accessToken),
            body = receipts,
            isLoggedIn = loggedIn,
        ).let { receiptRequest ->
            ownedItemRepository.fetchReceipt(receiptRequest)
        }
        // The page is fetched with the token already refreshed above, so no second refresh
        // happens.
        return when (receiptResult) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> receiptResult
        }
    }

    override suspend fun sync(): Result<ProductPage> {
        val receiptsResult = marketRepository.fetchReceipt()
        // A failure to read market receipts does not always end here; it is handed to the
        // fallback, which may still return a page.
        if (receiptsResult !is Result.Success) {
            // 구글 결제창이 열리지 않는 경우(GoogleBillingUnavailable) 시나리오
            return syncIfLoggedOutToGooglePlay(error = receiptsResult as Result.Error)
        }
        val receipts: IAPReceipts = receiptsResult.data
        val loggedIn = userRepository.isLoggedIn()
        val accessToken: String? = if (loggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else null
        // Same receipt upload as in purchase, but here the receipts come from the market's stored
        // purchases instead of a new purchase.
        val receiptResult = ReceiptRequest(
            header = Headers(accessToken),
            body = receipts,
            isLoggedIn = loggedIn,
        ).let { receiptRequest ->
            ownedItemRepository.fetchReceipt(receiptRequest)
        }
        return when (receiptResult) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> receiptResult
        }
    }

    private suspend fun syncIfLoggedOutToGooglePlay(
        error: Result.Error,
    ): Result<ProductPage> {
        // The fallback only applies when the user is logged in and the error is exactly
        // GoogleBillingUnavailable; any other case returns the original error.
        if (userRepository.isLoggedIn().not()) return error
        if (error.error != State.GoogleBillingUnavailable) return error
        // 구글 결제창이 열리지 않는 경우(GoogleBillingUnavailable) 시나리오: 보유 아이템을 서버에서 다시 받아온다
        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) return tokenResult as Result.Error
        val accessToken = tokenResult.data
        // With no market receipts to send, owned items come only from the server, authorized by
        // the refreshed token.
        val ownedResult = OwnedItemRequest(header = Headers(accessToken)).let { request ->
            ownedItemRepository.fetchOwnedItem(request)
        }
        return when (ownedResult) {
            is Result.Success -> getPage(accessToken)
            is Result.Error -> ownedResult
        }
    }

    override suspend fun <T : Request> login(request: T) {
        userRepository.login(request)
    }

    /**
     * The flag is stored in the product repository, and getPage reads it there when it builds each
     * request.
     */
    override fun setPreLiveMode(
        isPreLiveMode: Boolean,
    ) {
        productRepository.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean = productRepository.isPreLiveMode()

    override fun isLoggedIn(): Boolean = userRepository.isLoggedIn()

    /**
     * This is the same rg token that getPage places in its ProductRequest.
     */
    override fun getRgToken(): String? = ownedItemRepository.getRgToken()

    override fun clearCache() {
        productRepository.clearCache()
    }
}
