/*
 * Serves product pages from a remote source and keeps pre-live mode and clearing in a local cache.
 * Every page fetch ends in forceFetchPage. That method calls the remote and turns either response
 * variant into a plain ProductPage. Remote errors are passed back to the caller unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.sscore.SSLogger

class ProductRepositoryImpl internal constructor(
    private val remote: ProductRemote,
    private val cache: ProductCache
) : ProductRepository {

    override suspend fun fetchPage(request: ProductRequest, isForce: Boolean): Result<ProductPage> {
        // Both branches end in forceFetchPage, so the returned value is the remote result
        // whichever flag is given.
        return if (isForce) forceFetchPage(request) else fetchPage(request)
    }

    private suspend fun forceFetchPage(request: ProductRequest): Result<ProductPage> {
        // The logger call is wrapped in runCatching so that a logging failure cannot abort the
        // fetch.
        runCatching { SSLogger.getLogger("Membership").debug("[Force fetch page] $request") }
        return when (val response = remote.getPage(request)) {
            is Result.Success -> {
                // Interactive and Ptv responses both carry a productPage, and the when expression
                // must cover every response subtype to compile.
                val productPage = when (val data = response.data) {
                    is ProductPageResponse.Interactive -> data.productPage
                    is ProductPageResponse.Ptv -> data.productPage
                }
                Result.success(productPage)
            }
            is Result.Error -> {
                runCatching { SSLogger.getLogger("Membership").debug("[Force fetch page] error. and cache NULL!!") }
                // The remote Result.Error is returned without re-wrapping.
                response
            }
        }
    }

    private suspend fun fetchPage(request: ProductRequest): Result<ProductPage> {
        runCatching { SSLogger.getLogger("Membership").debug("[Fetch page] $request") }
        val result = forceFetchPage(request)
        runCatching { SSLogger.getLogger("Membership").debug("[Fetch page] Cache is null.") }
        return result
    }

    /**
     * The pre-live flag lives in the cache, so clearCache may affect it depending on the cache
     * implementation.
     */
    override fun isPreLiveMode(): Boolean = cache.isPreLive()
    override fun setPreLiveMode(isPreLiveMode: Boolean) = cache.setPreLive(isPreLiveMode)

    override fun clearCache() = cache.clear()
}
