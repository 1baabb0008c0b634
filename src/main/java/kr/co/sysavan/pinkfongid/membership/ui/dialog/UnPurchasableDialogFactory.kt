/*
 * Picks and shows a blocking alert explaining why a product cannot be bought, then reports the
 * user's choice back through a callback. show() branches on the product subtype. Each handler
 * walks an ordered chain of status predicates on the product, and the first predicate that holds
 * selects one builder method. The builders make non-cancelable AlertDialogs whose buttons call
 * params.callback with a Case and then dismiss. When no predicate matches, a Ptv product gets
 * nothing at all, while an Interactive product gets a toast instead of a dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Stateless singleton: every input, including the Context the dialog attaches to, arrives per call
 * in Params, so nothing is kept between calls.
 */
object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {

    /**
     * Answer handed to the caller when a dialog button is pressed.
     */
    enum class Case {

        /**
         * Sent by the only button of a one-button dialog and also by the cancel button of a
         * two-button dialog.
         */
        Confirm,

        // 버튼이 두개일떄 로그인 해야하는 경우
        Login
    }

    /**
     * The context is used to build every dialog, and in one case it is cast to ProductActivity, so
     * it must be a context that can host a dialog.
     */
    data class Params(
        val context: Context,
        val product: Product,
        val callback: (Case) -> Unit
    ) : DialogFactory.Params

    /**
     * Returns as soon as the dialog is shown; the user's answer comes later through
     * params.callback on the button click.
     */
    override fun show(params: Params) {
        // Only the Ptv and Interactive subtypes are routed, and the chosen handler re-checks the
        // type.
        when(params.product) {
            is Product.Ptv -> handlePtv(params)
            is Product.Interactive -> handleInteractive(params)
        }
    }

    private fun handlePtv(params: Params) {
        // Throws IllegalArgumentException on the wrong subtype and lets the compiler smart-cast
        // product to Ptv inside apply below.
        require(params.product is Product.Ptv)

        params.product.apply {
            // Runs before any branch is chosen, so it runs even when no dialog follows.
            debugForPopup(params.context)

            // Order matters: several predicates can hold at once and only the first true one is
            // used, so a product that is both scheduled for sale and already subscribed shows the
            // scheduled-sale message. There is no else, so if nothing matches, no dialog appears
            // and the callback is never invoked.
            when {
                isScheduledSale() -> createScheduledSaleDialog(
                    params
                )
                isReadyForDownUpGrade() -> createReadyForDownUpGradeDialog(
                    params
                )
                isReadyForDownUpGradeFromOtherStore() -> createReadyForDownUpGradeOtherStoreDialog(
                    params
                )
                isSubscribedFromOtherStores() ->createCommonSubscribedDialog(
                    params
                )
                isNotSupportedCountry() -> createNotSupportedCountry(
                    params
                )
                // This login-required check is tested before its plain counterpart on the next
                // branch; with the order swapped, a product matching both would get the one-button
                // dialog and lose its Login choice.
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(
                    params
                )
                isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(
                    params
                )
                // Same ordering reason as above, for the Ptv-only subscription.
                isSubscribedPtvSubsByOtherPidAndRequireLogin() -> createSubscribedPtvSubsByOtherPidAndRequireLogin(
                    params
                )
                isSubscribedPtvSubsByOtherPid() -> {
                    createPurchasedItemByOtherPidAndRequireLogin(
                        params
                    )
                }
                isAlreadySubsSubscribed() ->createCommonSubscribedDialog(
                    params
                )
            }
        }
    }

    private fun handleInteractive(params: Params) {
        // Same guard as in handlePtv, here smart-casting product to Interactive.
        require(params.product is Product.Interactive)

        params.product.apply {
            // Hands the subscription flags and owner UID to debugForPopup along with the context,
            // before any branch is tested.
            debugForPopup(params.context, isSubscribed,  isBindingTotalSubsByOtherId(),  isBindingTotalSubsByCurrentId(), hasOwnerUID)

            // Checked top to bottom with the first match winning; the three subscribed-elsewhere
            // or already-subscribed states all share the common subscribed message, and the
            // two-button login cases are tested only after the one-button cases.
            when {
                isSubscribedFromOtherStores() -> createCommonSubscribedDialog(
                    params
                )
                isAlreadySubscribed() -> createCommonSubscribedDialog(
                    params
                )
                isReadyForDownUpGradeFromOtherStore() ->createCommonSubscribedDialog(
                    params
                )
                isScheduledSale() -> createScheduledSaleDialog(
                    params
                )
                isReadyForDownUpGrade() -> createReadyForDownUpGradeDialog(
                    params
                )
                isNotSupportedCountry() -> createNotSupportedCountry(
                    params
                )
                // 버튼이 하나인 경우
                isSubscribedTotalSubsByOtherPid() -> createSubscribedSubsByOtherPid(
                    params
                )
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> createSubscribedSubsByCurrentPidAndRequireLogin(
                    params
                )
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> createSubscribedSubsByOtherPidAndRequireLogin(
                    params
                )
                isPurchasedNcItemByOtherPidAndRequireLogin() -> createPurchasedItemByOtherPidAndRequireLogin(
                    params
                )
                isAlreadyPurchased() -> createAlreadyPurchased(
                    params
                )
                // 여기서 부터는 버튼이 두개 존재하는 경우 로그인 대상 추가
                isSubscribedSubsRequireLogin() -> createSubscribedSubsRequireLogin(
                    params
                )
                // Last dialog case; any status not matched above falls through to the toast.
                isUnSubscribedSubsRequireLogin() -> createUnSubscribedRequireLogin(
                    params
                )
                else -> {
                    // MembershipManager.isTest switches between a Korean debug message carrying
                    // the raw status and the localized unavailable text.
                    val errorMessage = if (MembershipManager.isTest) {
                        "구매불가 Dialog error state : ${status}"
                    } else {
                        getString(params.context, R.string.membership_item_unavailable)
                    }
                    // No callback is made on this path, so a caller waiting for a Case gets no
                    // answer.
                    toast(params.context, errorMessage)
                }
            }
        }
    }

    private fun createCommonSubscribedDialog(
        params: Params
    ) {
        // Single-button dialog whose only button is the negative one, labelled confirm.
        // setCancelable(false) below blocks back-press and outside-touch dismissal, so the dialog
        // closes only through the button and the callback is always reached.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.common_subscribed_text)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                // The callback runs first, and the dialog is dismissed once the caller's code has
                // returned.
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        // create() alone does not display the dialog; it appears only when this call is made.
        dialog.showAndHideSystemUI()
    }

    /**
     * Same one-button pattern as createCommonSubscribedDialog; only the message differs.
     */
    private fun createScheduledSaleDialog(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.scheduled_for_sale)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same one-button pattern; only the message differs.
     */
    private fun createReadyForDownUpGradeDialog(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.ready_for_down_up_grade)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same one-button pattern, used only by handlePtv.
     */
    private fun createReadyForDownUpGradeOtherStoreDialog(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.ready_for_down_up_grade_other_store)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same one-button pattern, reached from both handlers.
     */
    private fun createNotSupportedCountry(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.not_supported_country)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }



    /**
     * Same one-button pattern, reached from both handlers.
     */
    private fun createSubscribedSubsByOtherPid(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedSubsByCurrentPidAndRequireLogin(
        params: Params
    ) {
        // Two buttons: cancel maps to Case.Confirm, so the caller cannot tell cancelling apart
        // from a plain acknowledgement, while the login button maps to Case.Login.
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_current_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(Case.Login)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same two-button layout as createSubscribedSubsByCurrentPidAndRequireLogin, with a different
     * message.
     */
    private fun createSubscribedSubsByOtherPidAndRequireLogin(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(Case.Login)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Has only the confirm button, so this path reports Case.Confirm and never Case.Login.
     */
    private fun createPurchasedItemByOtherPidAndRequireLogin(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same one-button pattern; only the message differs.
     */
    private fun createAlreadyPurchased(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.already_purchased)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same two-button layout as above: cancel gives Confirm, login gives Login.
     */
    private fun createSubscribedPtvSubsByOtherPidAndRequireLogin(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscrbied_ptv_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(Case.Login)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    private fun createSubscribedTotalSubsByCurrentPid(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_total_subs_by_current_pid)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Same two-button layout as above, with the unsubscribed message.
     */
    private fun createUnSubscribedRequireLogin(
        params: Params
    ) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { dialog, _ ->
                params.callback(Case.Confirm)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_do_login) { dialog, _ ->
                params.callback(Case.Login)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Builds no AlertDialog and makes no callback; the login prompt is handed to the activity
     * instead.
     */
    private fun createSubscribedSubsRequireLogin(
        params: Params
    ) {
        // params.context must be a ProductActivity; any other Context makes this cast throw
        // ClassCastException.
        val activity = params.context as ProductActivity
        activity.apply {
            showMembershipLoginPopupView(true)
        }
    }
}
