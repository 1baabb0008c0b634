/*
 * Represents a prior store purchase; Google.create yields one only when the InApp, its old product
 * id and its old purchase token are all non-null, and otherwise returns null.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class OldReceipt {
    data class Google(val product: String, val token: String) : OldReceipt() {
        companion object {
            fun create(inApp: InApp?): Google? {
                if (inApp == null)
                    return null
                val product = inApp.oldProduct ?: return null
                val purchaseToken = inApp.oldPurchaseToken ?: return null
                return Google(product, purchaseToken)
            }
        }
    }
}
