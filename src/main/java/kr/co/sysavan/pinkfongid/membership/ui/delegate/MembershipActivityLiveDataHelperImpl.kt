/*
 * Connects a product view model's LiveData streams to an activity, turning each emitted value into
 * a toast or dialog and feeding the user's dialog choices back into the view model. Each observe
 * method registers one observer with the activity as lifecycle owner, so calling a method twice
 * adds a second observer and duplicates every toast or dialog. A purchase choice first becomes a
 * request for the current market, then waits behind a KidsLock before viewModel.purchase runs. A
 * login choice calls login or loginAndPurchase instead.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

class MembershipActivityLiveDataHelperImpl<T: Product>(
        private val activity: FragmentActivity,
        private val viewModel: ProductViewModel<T>
): MembershipActivityLiveDataHelper{

    override fun observeMessage() {
        viewModel.message.observe(activity, { text -> activity.toast(text) })
    }

    override fun observeResMessage() {
        viewModel.resMessage.observe(activity, { textId -> activity.toast(textId) })
    }

    override fun observeRestoreError() {
        // The emitted pair is destructured into the failed state and its try count. Retry hands
        // that same tryCount back to sync unchanged, and every other dialog case does nothing
        // here.
        viewModel.restoreError.observe(activity, { (state, tryCount) ->
            val params = StateDialogFactory.Params(activity, state) { case ->
                when(case) {
                    StateDialogFactory.Case.Retry -> {
                        viewModel.sync(tryCount)
                    }
                    else -> {}
                }
            }
            StateDialogFactory.show(params)
        })
    }

    override fun observeRetry() {
        // The emitted value is ignored, because only the event matters. The dialog is built
        // without a callback, so no choice in it triggers further work.
        viewModel.retryOver.observe(activity, {
            StateDialogFactory.show(StateDialogFactory.Params(activity, State.RetryOver))
        })
    }

    /**
     * 로그인, 스토어, 서버등의 오류
     */
    override fun observeError() {
        viewModel.error.observe(activity, { state ->
            when {
                // HTTP errors and UnknownError are the only states that offer a retry. That retry
                // always calls sync(1), unlike restore errors, which pass back the count they were
                // emitted with.
                state.isHttpError() || state == State.UnknownError -> {
                    val params = StateDialogFactory.Params(activity, state) { case ->
                        when(case) {
                            StateDialogFactory.Case.Retry -> {
                                viewModel.sync(1)
                            }
                            else -> {}
                        }
                    }
                    StateDialogFactory.show(params)
                }
                state == State.InvalidItem -> {
                    activity.toast(activity.getString(R.string.membership_item_unavailable))
                }
                state == State.GoogleBillingUnavailable -> {
                    activity.toast(activity.getString(R.string.membership_googleplay_disconnected))
                }
                state == State.AmazonBillingFailed -> {
                    activity.toast(activity.getString(R.string.amazon_billing_failed))
                }
                // A cancelled purchase shows nothing. Every state not matched above falls to the
                // else branch, which toasts the raw state when MembershipManager.isTest is set and
                // a generic message otherwise.
                state == State.PurchaseUserCanceled -> {
                    //pass
                }
                else -> activity.toast(
                    if (MembershipManager.isTest) "Handle purchase Error $state"
                    else activity.getString(R.string.membership_unknown_error)
                )
            }
        })
    }

    override fun observePurchasableDialog() {
        viewModel.purchasableDialog.observe(activity, { product ->
            val params = PurchasableDialogFactory.Params(activity, product) { data ->
                when(data.case) {
                    // The product comes from the dialog's callback data and may be null, so both
                    // handlers check it before doing anything.
                    PurchasableDialogFactory.Case.Purchase -> handlePurchase(data.product)
                    PurchasableDialogFactory.Case.LoginWhenPurchase -> handlePurchaseWithLogin(data.product)
                    else -> {}
                }
            }
            PurchasableDialogFactory.show(params)
        })
    }

    private fun handlePurchase(product: Product?) {
        if (product != null) {
            // The Google request is built with the activity and the product, while the Amazon
            // request needs only the product.
            val request = when (Market.current) {
                Market.GOOGLE_PLAY -> {
                    PurchaseRequest.Google.create(activity, product)
                }
                Market.AMAZON -> {
                    PurchaseRequest.Amazon.create(product)
                }
                else -> TODO()
            }

            // Either factory may return null. In that case the user gets a generic error and the
            // lock is never shown.
            if (request == null) {
                activity.toast(R.string.membership_unknown_error)
                return
            }

            // viewModel.purchase runs only from the KidsLock callback, so nothing is bought until
            // that callback fires.
            KidsLock(activity, { viewModel.purchase(request) }).show()
        } else {
            activity.toast(
                if (MembershipManager.isTest) "Product Null When Purchase"
                else activity.getString(R.string.membership_unknown_error))
        }
    }

    private fun handlePurchaseWithLogin(product: Product?) {
        if (product != null) {
            // This path skips both the market request and the KidsLock; the product goes straight
            // to loginAndPurchase.
            viewModel.loginAndPurchase(product)
        } else {
            activity.toast(
                if (MembershipManager.isTest) "Product Null When Purchase"
                else activity.getString(R.string.membership_unknown_error))
        }
    }

    override fun observeUnPurchasableDialog() {
        viewModel.unPurchasableDialog.observe(activity, { product ->
            val params = UnPurchasableDialogFactory.Params(activity, product) { case ->
                when (case) {
                    UnPurchasableDialogFactory.Case.Login -> {
                        // Only the Login case acts. Unlike the purchasable dialog, no product is
                        // passed along with the login.
                        viewModel.login(activity, RequestCode.Login.code)
                    }
                    else -> {
                        //pass
                    }
                }
            }
            UnPurchasableDialogFactory.show(params)
        })
    }
}
