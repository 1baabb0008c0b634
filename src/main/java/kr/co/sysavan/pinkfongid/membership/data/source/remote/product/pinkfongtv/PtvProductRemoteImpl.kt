/*
 * Loads the product page for the PTV channel with ProductApiService.getProductsForPtv, using the
 * token, pre-live status, application id, market and language taken from a ProductRequest. Errors
 * from the call come back as an error Result, and all logging is wrapped in runCatching so it
 * cannot affect that result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.sscore.SSLogger

internal class PtvProductRemoteImpl(
  private val api: ProductApiService,
) : ProductRemote {
  override suspend fun <T : Request> getPage(request: T): Result<ProductPageResponse> {
    // Callers must pass a ProductRequest, or this throws IllegalArgumentException; the smart cast
    // is what allows the field reads below.
    require(request is ProductRequest)

    // Logging failures are ignored
    runCatching {
      SSLogger.getLogger("Membership")
        .debug("[Load page at PTV] Pre-live : ${request.isPreLive}")
    }

    val response = try {
      api.getProductsForPtv(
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
        logger.debug("[Load page at PTV] error. $e")
      }

      // Returns early, so a failed call never reaches the success branch and is reported as an
      // error rather than thrown.
      return Result.asError(e)
    }

    runCatching {
      SSLogger.getLogger("Membership").debug("[Load page at PTV] Response :\n$response")
    }

    return Result.success(response)
  }
}
