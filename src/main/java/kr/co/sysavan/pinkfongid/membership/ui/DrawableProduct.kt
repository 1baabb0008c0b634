/*
 * Sealed base for drawable products: defaults are PTV with both prices shown.
 */
package kr.co.sysavan.pinkfongid.membership.ui

sealed class DrawableProduct {
    open fun isPtv(): Boolean = true
    open fun isDiscountRateInvisible(): Boolean = false
    open fun isOriginalPriceInvisible(): Boolean = false
}
