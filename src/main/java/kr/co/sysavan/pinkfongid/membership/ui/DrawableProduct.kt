package kr.co.sysavan.pinkfongid.membership.ui

/**
 * By default a product counts as PTV with both prices shown; subclasses override as needed.
 */
sealed class DrawableProduct {
    open val isPtv: Boolean get() = true
    open val isDiscountRateInvisible: Boolean get() = false
    open val isOriginalPriceInvisible: Boolean get() = false
}
