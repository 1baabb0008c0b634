/*
 * Wraps an ActivityResultHelper and forwards its members to it, while keeping
 * productForLoginAfterPurchase across activity recreation through the saved-state Bundle.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ActivityResultDelegate(private val helper: ActivityResultHelper) : ActivityResultHelper by helper {

    companion object {
        private const val PRODUCT_FOR_LOGIN_AFTER_PURCHASE = "productForLoginAfterPurchase"
    }

    fun init(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        // This is restored before the helper's init runs; a null Bundle on first launch leaves it
        // null.
        productForLoginAfterPurchase = savedInstanceState?.getString(PRODUCT_FOR_LOGIN_AFTER_PURCHASE)
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(PRODUCT_FOR_LOGIN_AFTER_PURCHASE, productForLoginAfterPurchase)
    }
}
