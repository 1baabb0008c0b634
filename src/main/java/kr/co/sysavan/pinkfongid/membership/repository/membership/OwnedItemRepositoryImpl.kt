/*
 * Joins a remote membership service with a local cache, so callers get active owned items and the
 * cache holds the last successful server answer. Receipt fetches split by login state: logged-in
 * calls register the receipt and may store a hash of its tokens, while logged-out calls verify it
 * and never store that hash. When the remote call fails, each fetch falls back to cached items,
 * returned as success together with the error. It passes the error on only when the cache is
 * empty. isRegister asks the cache about the hash the logged-in path stores, and deleting resets
 * that hash first.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.toTokenHash
import kr.co.sysavan.pinkfongid.membership.util.Common.debug

internal class OwnedItemRepositoryImpl(
    private val remote: MembershipRemote,
    private val cache: MembershipCache
): OwnedItemRepository {

    override suspend fun <T> fetchReceipt(request: T): Result<List<OwnedItem>> where T : Request {
        // require throws IllegalArgumentException for any other Request type, and the smart cast
        // after it gives access to isLoggedIn and body.
        require(request is ReceiptRequest)

        return when (request.isLoggedIn) {
            true -> fetchReceiptWithLoggedIn(request)
            false -> fetchReceiptWithLoggedOut(request)
        }
    }

    private suspend fun fetchReceiptWithLoggedIn(request: ReceiptRequest)
    : Result<List<OwnedItem>> {

        // The hash and token are both cleared before the call, so a failed register leaves neither
        // from an earlier success.
        cache.setTokenHash(null)
        cache.setRgToken(null)

        return when (val result = remote.register(request)) {
            is Result.Success -> {
                // Items are filtered and later cached whether or not the result flag is true; only
                // the hash below depends on that flag.
                val ownedItems = result.data.ownedItems.filterActive()
                // A rejected registration leaves the hash null, as set above, for isRegister to
                // check.
                if (result.data.result) {
                    cache.setTokenHash(request.body.receiptData.receipts.toTokenHash())
                }
                cache.setRgToken(result.data.rgToken)
                // The expiry goes first: a read between the two would find none and drop the items.
                cache.setOfflineExpiresDate(result.data.offlineExpiresDate)
                cache.setOwnedItems(ownedItems)
                Result.success(ownedItems)
            }

            is Result.Error -> {
                // With nothing cached, the error goes back unchanged; otherwise the cached items
                // are filtered again and returned as success carrying the error.
                when (val ownedItems = cache.getOwnedItems()) {
                    null -> result
                    else -> Result.success(ownedItems.filterActive(), result.error)
                }
            }
        }
    }

    private suspend fun fetchReceiptWithLoggedOut(request: ReceiptRequest)
    : Result<List<OwnedItem>> {

        // Logged-out fetches never store a token hash, so receipts verified here are not recorded
        // for isRegister.
        cache.setTokenHash(null)

        return when (val receipts = request.body.receiptData.receipts) {
            // This matches both null and an empty list by equality. With no receipts, the whole
            // cache is wiped and an empty success is returned without any remote call.
            null, emptyList<Any>() -> {
                clearCache()
                Result.success(emptyList())
            }
            else -> {
                // The token is cleared only once a verify call is sure to be made.
                cache.setRgToken(null)

                when (val result = remote.verify(request)) {
                    is Result.Success -> {
                        val ownedItems = result.data.ownedItems.filterActive()
                        cache.setOfflineExpiresDate(result.data.offlineExpiresDate)
                        cache.setOwnedItems(ownedItems)
                        cache.setRgToken(result.data.rgToken)
                        Result.success(ownedItems)
                    }

                    is Result.Error -> {
                        // Unlike the other fallbacks, cached items here are returned without being
                        // filtered again.
                        when (val ownedItems = cache.getOwnedItems()) {
                            null -> result
                            else -> Result.success(ownedItems, result.error)
                        }
                    }
                }
            }
        }
    }

    override suspend fun <T> fetchOwnedItem(request: T): Result<List<OwnedItem>> where T : Request {
        // Same type guard as fetchReceipt, but for OwnedItemRequest.
        require(request is OwnedItemRequest)

        debug("[Fetch owned items] Request ${request}")

        return when (val result = remote.getOwnedItems(request)) {
            is Result.Success -> {
                debug("[Fetch owned items] Save owned items in cache")
                val ownedItems = result.data.ownedItems.filterActive()
                // The expiry is written before the items, in the same order the logged-in receipt
                // path keeps.
                cache.setOfflineExpiresDate(result.data.offlineExpiresDate)
                cache.setOwnedItems(ownedItems)
                Result.success(ownedItems)
            }

            is Result.Error -> {
                // This is the same fallback as the logged-in receipt path: filtered cached items
                // with the error, or the bare error when the cache is empty.
                val ownedItems = cache.getOwnedItems()
                if (ownedItems != null) {
                    debug("[Fetch owned items] Error! but load cache ${ownedItems}")
                    Result.success(ownedItems.filterActive(), result.error)
                } else {
                    result
                }
            }
        }
    }

    override fun isRegister(iapReceipts: IAPReceipts): Boolean {

        val receipts = iapReceipts.receiptData.receipts
        if (receipts.isNullOrEmpty()) {
            return true // 구매 정보가 없으면 구매 영수증 등록을 할 필요가 없음.
        }

        // hash 값 생성
        val tokenHash = receipts.toTokenHash()

        // 이미 등록된 적이 있는지 체크
        val registered = cache.isRegister(tokenHash)
        debug("[Receipts Register] Register? $registered")
        debug("[Receipts Register] Token Hash! $tokenHash")
        // The answer comes from the cache alone; no remote call is made here.
        return registered
    }

    override suspend fun <T> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> where T : Request {
        // The token hash is cleared before the delete is sent and stays cleared whether or not the
        // delete succeeds; the request is passed on without a type check.
        cache.setTokenHash(null)
        return remote.deleteOwnedItems(request)
    }

    override fun getFromLocal(): List<OwnedItem> {
        val ownedItems = cache.getOwnedItems()
        // A missing cache gives an empty list rather than null, and cached items are filtered
        // again on every read.
        return when (ownedItems == null) {
            true -> emptyList()
            else -> ownedItems.filterActive()
        }
    }

    override fun getRgToken() = cache.getRgToken()

    /**
     * This is also used by the logged-out path when the request carries no receipts.
     */
    override fun clearCache() = cache.clear()

}
