/*
 * Serves Amazon membership flows by combining three repositories: the user repository for login
 * state and token refresh, the market repository for receipts and purchases, and the owned-item
 * repository for the membership server and local cache. When logged in, a flow first refreshes the
 * access token and puts it in the request headers. When logged out, it uses the stored rgToken or
 * sends the market receipt without credentials. A failed token refresh ends the flow with that
 * error.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

class AmazonMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository,
) : MembershipUseCase {

    /**
     * The path depends only on the current login state, and logged-out users never trigger a token
     * refresh.
     */
    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {

        // 계정 로그인
        if(userRepository.isLoggedIn()) {
            return fetchOwnedItemsWithLoggedIn()
        }
        // 계정 로그아웃
        else {
            return fetchOwnedItemWithLoggedOut()
        }
    }

    /**
     * Tries the receipt path first. If the market receipt or the server's handling of it fails, it
     * falls back to a plain owned-item fetch, so receipt errors are never returned from here.
     */
    private suspend fun fetchOwnedItemsWithLoggedIn() : Result<List<OwnedItem>> {

        // Refresh Token to Access Token
        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) {
            // A refresh that does not succeed is returned as the flow's error before any market or
            // server call is made.
            return tokenResult as Result.Error
        }
        val accessToken: String? = tokenResult.data

        // Fetch Receipt from Market library
        val fetchReceiptResult = marketRepository.fetchReceipt()

        // Send Receipt & Access Token to Membership server
        if (fetchReceiptResult is Result.Success) {
            // The third argument is fixed to true on this path, while sync and purchase pass the
            // login flag they read.
            val receiptResult = ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(accessToken), fetchReceiptResult.data, true))
            if (receiptResult is Result.Success) {
                return receiptResult
            }
        }

        // Fetch OwnedItem from Membership server
        return ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(accessToken)))
    }

    /**
     * A stored rgToken skips the market and goes straight to an owned-item request. Without one,
     * the receipt is sent unauthenticated and any failure is returned, with no fallback fetch.
     */
    private suspend fun fetchOwnedItemWithLoggedOut(): Result<List<OwnedItem>> {
        val rgToken = ownedItemRepository.getRgToken()

        // 로컬에 rgToken 있는지 확인
        if(rgToken != null) {
            // rgToken 으로 Membership server 로 ownedItem 요청
            return ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(), null, rgToken))
        } else {
            // Fetch Receipt from Market library
            val fetchReceiptResult = marketRepository.fetchReceipt()

            if (fetchReceiptResult is Result.Success) {
                // Send Receipt to Membership server
                val receiptResult = ownedItemRepository.fetchReceipt(
                    ReceiptRequest(
                        Headers(null),
                        fetchReceiptResult.data,
                        false
                    )
                )

                if (receiptResult is Result.Success) {
                    return receiptResult
                } else {
                    return receiptResult as Result.Error
                }
            }
            return fetchReceiptResult as Result.Error
        }
    }

    /**
     * Unlike fetchOwnedItems, this always tries the receipt first in both login states. The login
     * flag read at the start is reused for the request and for the fallback.
     */
    override suspend fun sync(): Result<List<OwnedItem>> {

        // Check Login state
        var accessToken: String? = null
        var isLoggedIn = userRepository.isLoggedIn()
        if (isLoggedIn) {
            // Refresh Token to Access Token
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) {
                return tokenResult as Result.Error
            }
            accessToken = tokenResult.data
        }

        // Fetch Receipt from Market library
        val fetchReceiptResult = marketRepository.fetchReceipt()

        // Send Receipt & Access Token to Membership server
        if (fetchReceiptResult is Result.Success) {
            val receiptResult = ownedItemRepository.fetchReceipt(
                ReceiptRequest(
                    Headers(accessToken),
                    fetchReceiptResult.data,
                    isLoggedIn
                )
            )
            // When the server rejects the receipt, the owned-item fetch still runs, but its result
            // is discarded and the caller receives the receipt error.
            if (receiptResult is Result.Success) {
                return receiptResult
            } else {
                // Fetch OwnedItem from Membership server
                fetchOwnedItemOnly(isLoggedIn, accessToken)
                return receiptResult as Result.Error
            }
        }

        // Fetch OwnedItem from Membership server
        fetchOwnedItemOnly(isLoggedIn, accessToken)

        // This is reached only when the market receipt fetch failed, and the market error is
        // returned after the fallback fetch.
        return fetchReceiptResult as Result.Error
    }

    /**
     * Makes an owned-item request whose result is ignored. When logged out with a null or empty
     * rgToken, no request is made.
     */
    private suspend fun fetchOwnedItemOnly(isLoggedIn: Boolean, accessToken: String?) {
        if (isLoggedIn) {
            ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(accessToken)))
        } else {
            val rgToken = ownedItemRepository.getRgToken()
            if(!rgToken.isNullOrEmpty()) {
                ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(), null, rgToken))
            }
        }
    }

    /**
     * The market purchase happens first, so if the token refresh then fails, the refresh error is
     * returned and the new receipts are never sent to the server.
     */
    override suspend fun <T: PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {

        val purchaseResult = marketRepository.purchase(params)

        if (purchaseResult !is Result.Success) {
            return purchaseResult as Result.Error
        }

        val receipts: IAPReceipts = purchaseResult.data
        var accessToken: String? = null
        var isLoggedIn = userRepository.isLoggedIn()
        if (isLoggedIn) {
            // Refresh Token to Access Token
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) {
                return tokenResult as Result.Error
            }
            accessToken = tokenResult.data
        }

        // The server's reply to the new receipts becomes the purchase result, with no fallback
        // fetch on failure.
        return ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(accessToken), receipts, isLoggedIn))
    }

    /**
     * Delegates to the user repository with a null argument and returns its Boolean result
     * unchanged.
     */
    override suspend fun logout(): Boolean = userRepository.logout(null)

    override fun getOwnedItemsFromLocal(): List<OwnedItem> = ownedItemRepository.getFromLocal()

    override fun getRgToken(): String? = ownedItemRepository.getRgToken()

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }
}
