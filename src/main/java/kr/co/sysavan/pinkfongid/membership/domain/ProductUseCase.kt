/*
 * Declares the product-page operations: a pre-live mode flag, the rgToken and login state, cache
 * clearing, page retrieval with or without an access token, sync, and login and purchase driven by
 * requests.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface ProductUseCase {

    fun isPreLiveMode(): Boolean
    fun setPreLiveMode(isPreLiveMode: Boolean)

    fun getRgToken(): String?

    fun isLoggedIn(): Boolean

    fun clearCache()
    suspend fun getPage(): Result<ProductPage>
    suspend fun getPage(accessToken: String?): Result<ProductPage>
    suspend fun sync(): Result<ProductPage>

    suspend fun <T: Request> login(request: T)
    suspend fun <T: Request> purchase(request: T): Result<ProductPage>
}
