/*
 * Chooses and shows a purchase-confirmation dialog for a product, based on its subscription and
 * market state. show dispatches on the product subtype to handlePtv or handleInteractive. Each
 * handler tests status predicates in a fixed order and opens the dialog for the first one that
 * matches, or shows a toast when none does. Every dialog cannot be cancelled and reports the
 * user's choice through Params.callback as a ReturnData. Cancel carries no product, while Purchase
 * and LoginWhenPurchase carry the product from the params. Dialogs are shown through
 * showAndHideSystemUI.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {
    /**
     * Outcome passed to the callback: every negative button gives Cancel, and the positive button
     * gives Purchase or LoginWhenPurchase depending on the dialog.
     */
    enum class Case {
        Cancel,
        Purchase,
        LoginWhenPurchase
    }

    /**
     * context builds both the dialogs and the toasts; callback is called once per button press,
     * before the dialog is dismissed.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (returnData: ReturnData) -> Unit
    ) : DialogFactory.Params

    /**
     * product defaults to null, which is what every Cancel result uses.
     */
    data class ReturnData(
        val case: Case,
        val product: Product? = null
    )

    override fun show(params: Params) {
        /**
         * Dispatches on the product subtype; the require calls in the handlers depend on this
         * check.
         */
        when (params.product) {
            is Product.Ptv -> handlePtv(params)
            is Product.Interactive -> handleInteractive(params)
        }
    }

    private fun handlePtv(params: Params) {
        // require smart-casts params.product to Ptv; it throws IllegalArgumentException only if it
        // is reached with another subtype.
        require(params.product is Product.Ptv)
        val product = params.product

        product.debugForPopup(params.context)

        // Branches are tested top to bottom and only the first true one runs, so a product that is
        // both different-market and requires login gets the multi-subscribed dialog.
        when {
            // Different-market products get the same multi-subscribed dialog as multi-subscribed
            // ones.
            product.isDifferentMarket() -> createMultiSubscribedDialog(params)
            product.isMultiSubscribe() -> createMultiSubscribedDialog(params)
            product.isRequireLoginWhenPurchaseSubs() -> createRequireLoginWhenPurchaseSubsDialog(
                params
            )
            product.isSubscribedTotalSubsByCurrentPidButCanPurchase() -> createSubscribedSubsButCanPurchaseDialog(
                params
            )
            else -> toast(
                params.context,
                if (MembershipManager.isTest) {
                    "구매가능 Dialog error state : ${product.purchaseStatus} Invalid product type!"
                } else {
                    // Outside test mode the user sees only the localized unavailable message; test
                    // mode shows the raw purchaseStatus instead.
                    getString(params.context, R.string.membership_item_unavailable)
                }
            )
        }
    }

    private fun handleInteractive(params: Params) {
        require(params.product is Product.Interactive)
        val product = params.product

        product.debugForPopup(
            params.context,
            params.product.isSubscribed,
            params.product.isBindingTotalSubsByOtherId(),
            params.product.isBindingTotalSubsByCurrentId(),
            params.product.hasOwnerUID
        )

        when {
            // A different-market product is resolved by item kind: isNcItem is checked before
            // isTotalSubs, and anything else falls through to the unavailable toast.
            product.isDifferentMarket() -> {
                when {
                    product.isNcItem() -> createSubscribedSubsButCanPurchaseDialog(params)
                    product.isTotalSubs() -> createMultiSubscribedDialog(params)
                    else -> toast(
                        params.context,
                        if (MembershipManager.isTest) {
                            "구매가능 Dialog error state : ${product.purchaseStatus} Invalid product type!"
                        } else {
                            getString(params.context, R.string.membership_item_unavailable)
                        }
                    )
                }
            }
            // Reached only when the market matches; the remaining checks are ordered, so a
            // multi-subscribed product, for example, never reaches the login dialogs below.
            product.isMultiSubscribe() -> createMultiSubscribedDialog(params)
            product.isSubscribedTotalSubsButCanPurchase() -> createSubscribedSubsButCanPurchaseDialog(
                params
            )
            product.isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                createSubscribedSubsByOtherPidButCanPurchaseDialog(params)
            }
            // Both login branches end in a LoginWhenPurchase result and differ only in the message
            // shown.
            product.isRequireLoginWhenPurchaseSubs() -> {
                createRequireLoginWhenPurchaseSubsDialog(params)
            }
            product.isUnSubscribedSubsRequireLogin() -> {
                createUnSubscribedRequireLogin(params)
            }
            product.isPurchasedNcItemByOtherPidButCanPurchase() -> {
                createPurchasedNcItemByOtherPidButCanPurchase(params)
            }
            else -> toast(
                params.context,
                if (MembershipManager.isTest) {
                    "구매가능 Dialog error state : ${product.purchaseStatus}"
                } else {
                    // Same fallback as the Ptv path; here the test-mode text omits the
                    // invalid-type note.
                    getString(params.context, R.string.membership_item_unavailable)
                }
            )
        }
    }

    private fun createDifferentMarketDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createMultiSubscribedDialog(params: Params) {
        // Used by both handlers for multi-subscribe and for some different-market cases; its
        // negative label is membership_cancel_purchase rather than membership_cancel.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                // The callback runs before dismiss, so the caller gets the choice while the dialog
                // is still on screen.
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        // Because setCancelable(false) is set above, back presses and outside taps do nothing, and
        // the callback fires only from a button.
        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsButCanPurchaseDialog(params: Params) {
        // The positive button returns Purchase with the params product, and the negative button
        // returns Cancel.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: Params) {
        // Same button layout as the dialog above, with the message about a subscription under
        // another pid.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createRequireLoginWhenPurchaseSubsDialog(params: Params) {
        // The positive button asks the user to log in instead of buying and reports
        // LoginWhenPurchase with the product.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(ReturnData(Case.LoginWhenPurchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createUnSubscribedRequireLogin(params: Params) {
        // Gives the same login result as the previous dialog; only the message string differs.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(ReturnData(Case.LoginWhenPurchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: Params) {
        // A plain purchase confirmation, reached only from handleInteractive when
        // isPurchasedNcItemByOtherPidButCanPurchase holds.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(ReturnData(Case.Cancel))
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_purchase) { dialog, _ ->
                params.callback(ReturnData(Case.Purchase, params.product))
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        // Shown like every other dialog here, with the system UI kept hidden.
        dialog.showAndHideSystemUI()
    }
}
