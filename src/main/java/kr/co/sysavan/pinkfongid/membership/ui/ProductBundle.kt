/*
 * Pairs a product with the login state and decides which price details to show. checkDiscountRate
 * reports a discount only when the subclass does not hide it and the computed rate falls in
 * 1..100. Ptv and Interactive differ in product type and isPtv. Each hides the original price in
 * its discount-hiding cases and also when the country is not supported.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail

sealed class ProductBundle<out T : Product> : DrawableProduct() {
    abstract val product: T
    abstract val isLoggedIn: Boolean

    /**
     * For example, an original of 10,000,000 micros and a sale of 7,000,000 give 30. Equal prices
     * give 0 and a sale above the original gives a negative rate, and both come back as null.
     */
    fun checkDiscountRate(): Int? {
        return if (isDiscountRateInvisible()) null else getDiscountRate()?.takeIf { it in 1..100 }
    }

    // Discount percentage from the original to the sale price; only Google details carry prices
    private fun getDiscountRate(): Int? {
        val saleDetail = product.saleDetail ?: return null
        val originalDetail = product.originalDetail ?: return null
        return when {
            saleDetail is ProductDetail.Google && originalDetail is ProductDetail.Google ->
                ((originalDetail.priceAmountMicros - saleDetail.priceAmountMicros).toFloat() / originalDetail.priceAmountMicros * 100).toInt()
            else -> null
        }
    }

    data class Ptv(
        override val product: Product.Ptv,
        override val isLoggedIn: Boolean
    ) : ProductBundle<Product.Ptv>() {
        override fun isOriginalPriceInvisible() =
            product.run { isScheduledSale() || isSubscribedFromOtherStores() || isReadyForDownUpGradeFromOtherStore() || isNotSupportedCountry() }
        override fun isDiscountRateInvisible() =
            product.run { isScheduledSale() || isSubscribedFromOtherStores() || isReadyForDownUpGradeFromOtherStore() }
        override fun isPtv() = true
    }
    data class Interactive(
        override val product: Product.Interactive,
        override val isLoggedIn: Boolean
    ) : ProductBundle<Product.Interactive>() {
        override fun isOriginalPriceInvisible() =
            product.run { isScheduledSale() || isSubscribedFromOtherStores() || isReadyForDownUpGradeFromOtherStore() || isNotSupportedCountry() }
        override fun isDiscountRateInvisible() =
            product.run { isSubscribedFromOtherStores() || isScheduledSale() || isReadyForDownUpGradeFromOtherStore() }
        override fun isPtv() = false
    }
}
