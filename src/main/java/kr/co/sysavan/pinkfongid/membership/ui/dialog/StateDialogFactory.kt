/*
 * Turns a request or network State into a user-facing response: a non-cancelable AlertDialog whose
 * buttons report a Case to the caller's optional callback, or a toast for UnknownError. show is
 * the entry point; it picks one of four private builders by state, and each builder creates its
 * dialog and displays it through showAndHideSystemUI.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {
    /**
     * Used for bad request, unauthorized, timeout and server error; Close reports Cancel and Retry
     * reports Retry, then the dialog dismisses itself.
     */
    private fun createServerErrorDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Used for NotConnectedToInternet; its single button reports Confirm, so the caller is offered
     * no Retry here.
     */
    private fun createUnknownHostDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Used for RetryOver, with the same single Confirm button.
     */
    private fun createRetryOverDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    /**
     * Fallback for any state that show does not match by name; it has the same Close/Retry buttons
     * as the server error dialog but shows the unknown-error message.
     */
    private fun createEtcErrorDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()

        dialog.showAndHideSystemUI()
    }

    override fun show(params: Params) {
        // In test mode the raw state is toasted in addition to, not instead of, the dialog.
        if (MembershipManager.isTest) {
            params.context.toast(params.state.toString())
        }

        return when (params.state) {
            State.HttpBadRequest,
            State.HttpRequestUnauthorized,
            State.HttpRequestTimeout,
            State.ServerError -> createServerErrorDialog(params)
            State.NotConnectedToInternet -> createUnknownHostDialog(params)
            State.RetryOver -> createRetryOverDialog(params)
            // UnknownError gets no dialog, so the callback is never invoked for it; outside test
            // mode the toast reuses the server-error text.
            State.UnknownError -> params.context.toast(
                if (MembershipManager.isTest) {
                    "State dialog error. ${params.state}"
                } else {
                    getString(params.context, R.string.membership_http_server_error)
                }
            )
            else -> createEtcErrorDialog(params)
        }
    }

    /**
     * Confirm comes from single-button dialogs, while Cancel and Retry come from two-button ones.
     */
    enum class Case {
        Confirm, Cancel, Retry
    }

    /**
     * When callback is null, a button tap only dismisses the dialog.
     */
    data class Params(val context: Context, val state: State, val callback: ((Case) -> Unit)? = null) : DialogFactory.Params
}
