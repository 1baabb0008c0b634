/*
 * Routes each market call to a GoogleBillingHelper built on the application's
 * BillingClientLifecycle instance. The params must be the Google subtypes, since any other type
 * makes the cast throw. Restore runs a full or a cached purchase history query, chosen by
 * isFullRestore.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Application
import android.content.Context
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

/**
 * The Google Play store backend: each MarketManager operation goes to GoogleBillingHelper, which
 * reports through the callback in its params. Built on the main thread (Market.init).
 */
class GoogleBillingManager(context: Context) : MarketManager {
    /**
     * applicationContext is cast to Application, so the context must come from an app whose
     * application context is an Application.
     */
    private val helper = GoogleBillingHelper(
        BillingClientLifecycle.getInstance(context.applicationContext as Application)
    )

    override fun purchaseInapp(params: MarketPurchaseParams) =
        helper.purchase(params as MarketPurchaseParams.Google)

    override fun consume(params: ConsumeParams) {
        helper.consume(params as ConsumeParams.Google)
    }

    override fun getProductDetails(params: ProductDetailParams) =
        helper.getProductDetailsAsync(params as ProductDetailParams.Google)

    override fun restoreInappPurchases(params: RestoreParams) {
        val google = params as RestoreParams.Google
        if (google.isFullRestore) helper.fullQueryPurchaseHistory(google)
        else helper.cachedQueryPurchaseHistory(google)
    }
}
