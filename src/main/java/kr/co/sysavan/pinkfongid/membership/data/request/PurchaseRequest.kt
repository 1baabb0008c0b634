/*
 * Builds the purchase parameters for a store. Amazon requests carry only a product string, while
 * Google requests also carry the Activity and a type value, as either a one-time item or a
 * subscription that may hold an old receipt. Factory methods map a Product to a request. They
 * return null when there is no in-app data, or when an Interactive product's type is unknown.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest : Request {

    data class Amazon(val product: String) : PurchaseRequest() {
        companion object {
            /**
             * Yields null when inApp or its product is null; otherwise the string goes through the
             * constructor reference.
             */
            fun create(product: Product): PurchaseRequest? =
                product.inApp?.product?.let(PurchaseRequest::Amazon)
        }
    }

    sealed class Google : PurchaseRequest() {
        abstract val activity: Activity
        abstract val product: String
        abstract val type: String

        data class NcItem(
            override val activity: Activity,
            override val product: String,
            override val type: String = InApp.GoogleType.InApp.value
        ) : Google()

        data class Subs(
            override val activity: Activity,
            override val product: String,
            val oldReceipt: OldReceipt.Google? = null,
            override val type: String = InApp.GoogleType.Subs.value
        ) : Google()

        companion object {
            fun create(activity: Activity, product: Product): PurchaseRequest? {
                // The when has no else branch, so it must stay exhaustive over Product's subtypes.
                return when (product) {
                    is Product.Interactive -> createForInteractive(activity, product)
                    is Product.Ptv -> createForPtv(activity, product)
                }
            }

            private fun createForInteractive(activity: Activity, product: Product.Interactive): PurchaseRequest? {
                val inApp = product.inApp ?: return null
                // Matches the type against Interactive.Type string values: TotalSubs gives Subs
                // with an old receipt, NcItem gives NcItem, and any other value gives null.
                return when (product.type) {
                    Product.Interactive.Type.TotalSubs.value ->
                        Subs(activity = activity, product = inApp.product!!, oldReceipt = OldReceipt.Google.create(product.inApp))
                    Product.Interactive.Type.NcItem.value ->
                        NcItem(activity = activity, product = inApp.product!!)
                    else -> null
                }
            }

            /**
             * Ptv products are built only as subscriptions, so no type check is made; the old
             * receipt may be null.
             */
            private fun createForPtv(activity: Activity, product: Product.Ptv): PurchaseRequest? {
                val inApp = product.inApp ?: return null
                val oldReceipt = OldReceipt.Google.create(product.inApp)
                return Subs(activity = activity, product = inApp.product!!, oldReceipt = oldReceipt)
            }
        }
    }
}
