/*
 * Fetches the interactive-channel product page by passing the ProductRequest's tokens, pre-live
 * status, application id, market and language to ProductApiService.getProductsForInteractive, then
 * wraps the outcome in Result. Each logging step sits in runCatching, so a logger failure cannot
 * change what is returned.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.sscore.SSLogger

internal class InteractiveProductRemoteImpl(
  private val api: ProductApiService,
) : ProductRemote {
  override suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse> {
    // Any other Request type throws IllegalArgumentException here, and the check smart-casts
    // request so its token and filter fields can be read below.
    require(request is ProductRequest)

    // Logging failures are ignored
    runCatching {
      SSLogger.getLogger("Membership")
        .debug("[Load page at Interactive] Pre-live : ${request.isPreLive}")
    }

    val response = try {
      api.getProductsForInteractive(
        accessToken = request.token.accessToken,
        rgToken = request.token.rgToken,
        status = request.preLiveStatus,
        id = request.applicationId,
        market = request.market,
        lang = request.lang,
      )
    } catch (e: Exception) {
      runCatching {
        val logger = SSLogger.getLogger("Membership")
        e.printStackTrace()
        logger.debug("[Load page at Interactive}] error. $e")
      }

      // An exception from the API call becomes an error Result instead of propagating, and the
      // response logging and success return are skipped.
      return Result.asError(e)
    }

    runCatching {
      SSLogger.getLogger("Membership").debug("[Load page at Interactive}] Response :\n$response")
    }

    return Result.success(response)
  }
}
