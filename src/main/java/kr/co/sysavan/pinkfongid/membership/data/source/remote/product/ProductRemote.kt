/*
 * Defines how a product page is fetched from a request and returned wrapped in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

interface ProductRemote {
    /**
     * Generic over Request, so an implementation receives whatever request subtype its caller
     * passes.
     */
    suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse>
}
