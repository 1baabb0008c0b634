/*
 * Adapts the callback-based MarketManager billing calls to suspend functions that implement
 * MarketRemote for the Google market. Each operation checks that its parameters are the Google
 * variant and builds a Google params object. That object's callback logs the result and resumes
 * the suspended coroutine with it, and the object is then handed to MarketManager. The caller
 * stays suspended until MarketManager invokes that callback. Restore, non-consumable purchase,
 * product details and consume turn any thrown exception into an HttpRequestTimeout error result,
 * while subscription purchase lets exceptions reach the caller.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.sscore.SSLogger

/**
 * Holds no state beyond the injected MarketManager, so each call builds a fresh params object and
 * callback.
 */
class GoogleMarketRemoteImpl(
  private val marketManager: MarketManager
): MarketRemote {

  // 복원
  override suspend fun restore(): Result<IAPReceipts> {
    log("Restore from market", "start")
    return try {
      // The callback is attached before the MarketManager call below is made, so a result
      // delivered synchronously during that call still reaches this continuation.
      suspendCancellableCoroutine { cont ->

        val params = RestoreParams.Google.Builder()
          .setCallback { result ->
            log("Restore from market", "result :${result}")
            cont.resume(result)
          }
          .build()

        marketManager.restoreInappPurchases(
          params = params
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
      log("Restore from market", "time out! ${Config.timeout}")
      Result.error(State.HttpRequestTimeout)
    }
  }

  // 구독 아이템 결제
  override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {

    // Throws IllegalArgumentException for non-Google subscription params; this method has no
    // try/catch, so that and any error from the market call propagate to the caller.
    require(params is PurchaseParams.Google.Subs)

    log("Purchase subs", "start")
    return suspendCancellableCoroutine { cont ->
      val subs = params as PurchaseParams.Google.Subs

      val marketParams = MarketPurchaseParams.Google.Subs.Builder(subs.activity)
        .setCallback { result ->
          log("Purchase subs", "result :${result}")
          cont.resume(result)
        }
        .setProduct(params.product)
        .setOldReceipt(subs.oldReceipt)
        .build()

      marketManager.purchaseInapp(
        params = marketParams
      )
    }
  }

  // IAP 결제
  override suspend fun purchaseInApp(
    params: PurchaseParams
  ): Result<IAPReceipts> {
    // Rejects non-Google params with IllegalArgumentException before any market call is made.
    require(params is PurchaseParams.Google.GoogleInApp)

    when (params) {
      is PurchaseParams.Google.NonConsume -> {
        return purchaseNonConsume(params)
      }

      else -> {
        throw NotImplementedError()
      }
    }
  }

  // NC 아이템 결제
  private suspend fun purchaseNonConsume(
    consume: PurchaseParams.Google.NonConsume
  ): Result<IAPReceipts> {
    log("Purchase nc-item", "start")

    return try {
      suspendCancellableCoroutine { cont ->

        val params = MarketPurchaseParams.Google.NonConsume.Builder(consume.activity)
          .setCallback { result ->
            log("Purchase nc-item", "result : ${result}")
            cont.resume(result)
          }
          .setProduct(consume.product)
          .build()

        marketManager.purchaseInapp(
          params = params
        )

      }
    } catch (e: Exception) {
      e.printStackTrace()
      log("Purchase nc-item", "time out! ${Config.timeout}")
      Result.error(State.HttpRequestTimeout)
    }
  }

  // 상품 상세 가져오기.
  override suspend fun <T : Request?> getProductDetails(request: T): Result<List<ProductDetail>> {

    // Also smart-casts request, so productList and type can be read for the builder below.
    require(request is ProductDetailRequest.Google)

    log("Load product details", "start")
    return try {
      suspendCancellableCoroutine { cont ->

        val params = ProductDetailParams.Google.Builder()
          .setCallback { result ->
            log("Load product details", "result : ${result}")
            cont.resume(result)
          }
          .setProductList(request.productList)
          .setType(request.type)
          .build()

        marketManager.getProductDetails(
          params = params
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
      log("Load product details", "time out! ${Config.timeout}")
      Result.error(State.HttpRequestTimeout)
    }
  }

  override suspend fun consume(
    product: String
  ): Result<ConsumeResult> {
    log("Consume", "$product start")
    return try {
      suspendCancellableCoroutine { cont ->
        val params = ConsumeParams.Google.Builder(product)
          .setCallback { result ->
            log("Consume", "$product result : ${result}")
            cont.resume(result)
          }
          .build()
        marketManager.consume(
          params = params
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
      log("Consume", "time out! ${Config.timeout}")
      Result.error(State.HttpRequestTimeout)
    }
  }

  /**
   * runCatching swallows any logger failure, so a logging problem cannot interrupt a billing flow
   * or the resume inside a callback.
   */
  private inline fun log(key: String, message: String) {
    runCatching {
      SSLogger.getLogger("Membership").debug("[$key] $message")
    }
  }

}
