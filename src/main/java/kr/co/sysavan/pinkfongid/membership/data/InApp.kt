/*
 * Gson model of an in-app product request; the product id defaults to an empty string, while the
 * previous product id and purchase token stay null unless both are given.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InApp(
    @Expose
    @SerializedName("inapp_id")
    val product: String = "",
    @Expose
    @SerializedName("old_inapp_id")
    val oldProduct: String? = null,
    @Expose
    @SerializedName("old_purchase_token")
    val oldPurchaseToken: String? = null
) {

    /**
     * Google product kinds, each carrying its lowercase type string in value.
     */
    enum class GoogleType(val value: String) {
        InApp("inapp"),
        Subs("subs")
    }

    /**
     * Amazon product kinds, each carrying its lowercase type string in value.
     */
    enum class AmazonType(val value: String) {
        Consumable("consumable"),
        Entitled("entitled"),
        Subs("subs")
    }
}
