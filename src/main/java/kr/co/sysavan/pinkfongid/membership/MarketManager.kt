/*
 * Store-neutral in-app purchase operations: buying, consuming, fetching product details and
 * restoring. Each takes one parameter object and returns nothing to the caller.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.ProductDetailParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams

interface MarketManager {
    fun purchaseInapp(params: MarketPurchaseParams)
    fun consume(params: ConsumeParams)
    fun getProductDetails(params: ProductDetailParams)
    fun restoreInappPurchases(params: RestoreParams)
}
