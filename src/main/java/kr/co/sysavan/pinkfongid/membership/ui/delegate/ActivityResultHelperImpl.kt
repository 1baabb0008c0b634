/*
 * Runs login for a ProductViewModel and finishes purchases that had to wait for login. In init,
 * each product emitted by purchaseAfterLogin has its in-app ID stored in
 * productForLoginAfterPurchase, and login starts with the LoginAndPurchase request code.
 * performActivityResult dispatches on the request code. A successful login refreshes and purchases
 * the stored product, or syncs if none is stored, and a failure shows the user message.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

class ActivityResultHelperImpl(
        private val viewModel: ProductViewModel<*>
) : ActivityResultHelper {

    /**
     * This is null when no purchase is pending, or when the product had no inApp entry; then a
     * successful login only syncs.
     */
    override var productForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        // Remember the product, then log in; the purchase resumes in performActivityResult
        viewModel.purchaseAfterLogin.observe(activity, Observer<Product> { product ->
            productForLoginAfterPurchase = product.inApp?.product
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        })
    }

    override fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than these two are ignored.
        if (requestCode == RequestCode.Login.code) {
            handleLogin(activity, resultCode, data)
        } else if (requestCode == RequestCode.LoginAndPurchase.code) {
            handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        if (result.isSuccess) {
            viewModel.sync()
        } else if (result.isAuthCancelled) {
            // A cancelled login ends quietly, with no toast and no sync.
            return
        } else {
            result.getErrorMessageForUser()?.let {
                activity.toast(it)
            }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongID.LoginResult.fromOnActivityResult(resultCode, data)
        if (result.isSuccess) {
            productForLoginAfterPurchase?.let {
                viewModel.refreshAndPurchase(it)
                // Cleared after use so a later LoginAndPurchase result does not repeat the
                // purchase.
                productForLoginAfterPurchase = null
            } ?: run {
                viewModel.sync()
            }
        } else if (result.isAuthCancelled) {
            return
        } else {
            // If the result carries no user-facing message, the failure shows nothing.
            result.getErrorMessageForUser()?.let {
                activity.toast(it)
            }
        }
    }
}
