/*
 * Implements MembershipUseCase for the Google market by combining three repositories.
 * UserRepository reports the login state and supplies a refreshed token. MarketRepository reads
 * the store receipt or runs a purchase. OwnedItemRepository registers receipts with the server and
 * queries owned items. Logged-in requests carry the refreshed token in their header, while
 * logged-out requests carry an empty header and rely on the rgToken kept by OwnedItemRepository.
 * When logged in, the fetch, sync and purchase flows refresh the token before contacting the
 * owned-item server, and an Error from that refresh is returned at once.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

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

class GoogleMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : MembershipUseCase {

    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        // Login state is read once, and the branch taken decides whether the following requests
        // use the token or the rgToken.
        return if (userRepository.isLoggedIn()) {
            fetchOwnedItemsWithLoggedIn()
        } else {
            fetchOwnedItemWithLoggedOut()
        }
    }

    // 로그인 상태 > 영수증 상태 확인
    private suspend fun fetchOwnedItemsWithLoggedIn(): Result<List<OwnedItem>> {
        // Any non-Success refresh result is cast to Error and returned, so no market or server
        // call follows.
        val tokenResult = userRepository.refreshToken(null)
        val token = when (tokenResult) {
            is Result.Success -> tokenResult.data
            else -> return tokenResult as Result.Error
        }

        val receiptResult = marketRepository.fetchReceipt()
        if (receiptResult is Result.Success) {
            // A receipt that isRegister reports as already registered is not sent again, and
            // control falls through to the owned-item query.
            val isValid = !ownedItemRepository.isRegister(receiptResult.data)
            if (isValid) {
                val receiptRequest = ReceiptRequest(
                    header = Headers(token),
                    body = receiptResult.data,
                    isLoggedIn = true
                )

                // Only a successful registration returns early. A failed registration drops to the
                // owned-item query, so the caller still gets the server's list.
                val fetchResult = ownedItemRepository.fetchReceipt(receiptRequest)
                if (fetchResult is Result.Success) {
                    return fetchResult
                }
            }
        }

        // Get Items
        val ownedItemRequest = OwnedItemRequest(header = Headers(token))
        // This is reached when the receipt could not be read, was already registered, or failed to
        // register.
        return ownedItemRepository.fetchOwnedItem(ownedItemRequest)
    }

    // 비로그인 상태 > 영수증 상태 확인
    private suspend fun fetchOwnedItemWithLoggedOut(): Result<List<OwnedItem>> {
        val rgToken = ownedItemRepository.getRgToken()
        // When an rgToken is stored, items are queried with it directly and the store receipt is
        // never read.
        if (rgToken != null) {
            val ownedItemRequest = OwnedItemRequest(header = Headers(), rgToken = rgToken)
            return ownedItemRepository.fetchOwnedItem(ownedItemRequest)
        }

        val receiptResult = marketRepository.fetchReceipt()
        if (receiptResult is Result.Success) {
            val data = receiptResult.data

            // The header carries a null token, and isLoggedIn is false, so the server receives
            // only the receipt body.
            val receiptRequest = ReceiptRequest(
                header = Headers(null),
                body = data,
                isLoggedIn = false
            )

            return ownedItemRepository.fetchReceipt(receiptRequest)
        } else {
            // A failed receipt read is returned as the result of the whole call.
            return receiptResult as Result.Error
        }
    }

    // 영수증 인식 > 아이템 상태 확인
    override suspend fun sync(): Result<List<OwnedItem>> {
        // Unlike the logged-in fetch, sync posts the receipt without the isRegister check.
        val isLogin = userRepository.isLoggedIn()
        val token = if (isLogin) {
            when (val refreshToken = userRepository.refreshToken(null)) {
                is Result.Success -> refreshToken.data
                else -> return refreshToken as Result.Error
            }
        } else null

        val receiptResult = marketRepository.fetchReceipt()
        if (receiptResult is Result.Success) {
            val result = ownedItemRepository.fetchReceipt(
                ReceiptRequest(
                    header = Headers(token),
                    body = receiptResult.data,
                    isLoggedIn = isLogin
                )
            )

            // fetchOwnedItemOnly returns Unit, so sync still returns this registration Error
            // rather than the item list.
            if (result is Result.Error) {
                fetchOwnedItemOnly(isLogin, token)
            }

            return result
        } else {
            // The owned-item query still runs, but the receipt read Error is what the caller
            // receives.
            fetchOwnedItemOnly(isLogin, token)
            return receiptResult as Result.Error
        }
    }

    /**
     * Owned-item results are not returned. The logged-out branch skips the query when rgToken is
     * null or empty, whereas the logged-out fetch above checks only for null.
     */
    private suspend fun fetchOwnedItemOnly(isLogin: Boolean, token: String?) {
        if (isLogin) {
            ownedItemRepository.fetchOwnedItem(
                request = OwnedItemRequest(
                    header = Headers(token)
                )
            )
        } else {
            val rgToken = ownedItemRepository.getRgToken()
            if (!rgToken.isNullOrEmpty()) {
                ownedItemRepository.fetchOwnedItem(
                    request = OwnedItemRequest(
                        header = Headers(),
                        rgToken = rgToken
                    )
                )
            }
        }
    }

    // 결제 절차 > 아이템 상태 확인
    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        // The purchase completes before the token refresh. If the refresh then fails, the Error is
        // returned and the receipt is not sent.
        val purchase = marketRepository.purchase(params)

        val receipt = when (purchase) {
            is Result.Success -> purchase.data
            else -> return purchase as Result.Error
        }

        val isLogin = userRepository.isLoggedIn()
        val token = if (isLogin) {
            when (val refreshToken = userRepository.refreshToken(null)) {
                is Result.Success -> refreshToken.data
                else -> return refreshToken as Result.Error
            }
        } else null

        // The purchase receipt is registered, and the result is returned as is, with no owned-item
        // fallback.
        return ownedItemRepository.fetchReceipt(
            ReceiptRequest(
                header = Headers(token),
                body = receipt,
                isLoggedIn = isLogin
            )
        )
    }

    override suspend fun logout(): Boolean {
        return userRepository.logout(null)
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        return ownedItemRepository.getFromLocal()
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }
}
