/*
 * Contract for caching a product page and a pre-live flag. The page keys keep Pinkfong TV and
 * interactive pages apart, while both share the pre-live key.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage

internal interface ProductCache {

    companion object {
        const val PTV_PRODUCT_PAGE = "ptv_page_v4"
        const val INTERACTIVE_PRODUCT_PAGE = "interactive_page_v4"
        const val PRE_LIVE_MODE = "pre_live_mode_v3"
    }

    fun getPage(): ProductPage?
    fun setPage(page: ProductPage?)

    fun isPreLive(): Boolean
    fun setPreLive(value: Boolean)

    fun clear()
}
