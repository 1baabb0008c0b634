/*
 * Two Gson reply shapes share the result and data keys and differ only in which ProductPage
 * variant data is parsed into.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/**
 * The parent declares no fields, so code matching on the subclass reads a concretely typed
 * productPage.
 */
sealed class ProductPageResponse {
    data class Interactive(
        @SerializedName("result") val result: Boolean,
        @SerializedName("data") val productPage: ProductPage.Interactive
    ) : ProductPageResponse()

    data class Ptv(
        @SerializedName("result") val result: Boolean,
        @SerializedName("data") val productPage: ProductPage.Ptv
    ) : ProductPageResponse()
}
