/*
 * Holds a product page response read by Gson, as a sealed parent with two variants. Both variants
 * use the same JSON keys and differ only in which Product subtype fills the products list.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class ProductPage {
    /**
     * Each list is nullable, so a missing or null JSON key leaves it null, while the login prompt
     * header is declared non-null.
     */
    data class Interactive(
        @SerializedName("products")
        @Expose
        val products: List<Product.Interactive>?,
        @SerializedName("notices")
        @Expose
        val notices: List<Notice>?,
        @SerializedName("introduce_popup")
        @Expose
        val introducePopups: List<ImageUrl>?,
        @SerializedName("login_prompt_image_header")
        @Expose
        val loginPopups: LoginPromptImageHeader
    ) :
        ProductPage()

    data class Ptv(
        @SerializedName("products")
        @Expose
        val products: List<Product.Ptv>?,
        @SerializedName("notices")
        @Expose
        val notices: List<Notice>?,
        @SerializedName("introduce_popup")
        @Expose
        val introducePopups: List<ImageUrl>?,
        @SerializedName("login_prompt_image_header")
        @Expose
        val loginPopups: LoginPromptImageHeader
    ) :
        ProductPage()
}
