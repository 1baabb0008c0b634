/*
 * Contract for loading a product page as a Result, optionally forcing a fresh load, plus toggling
 * pre-live mode and clearing the cache.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

interface ProductRepository {

    suspend fun fetchPage(request: ProductRequest, isForce: Boolean): Result<ProductPage>

    fun isPreLiveMode(): Boolean
    fun setPreLiveMode(isPreLiveMode: Boolean)

    fun clearCache()
}
