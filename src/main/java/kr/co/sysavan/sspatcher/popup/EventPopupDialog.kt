package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sspatcher.vo.PatcherEvent

/**
 * Shows one event popup. [show] tells [onClosed] whether OK closed it, and returns false when it
 * could not be shown.
 */
abstract class EventPopupDialog {
    /**
     * The shown implementations never call onClosed when this returns false.
     */
    abstract fun show(event: PatcherEvent, onClosed: (okBtnClicked: Boolean) -> Unit): Boolean

    abstract fun dismiss()

    fun interface Factory {
        // parentViewGroup matters only to the image popup; the alert ignores it.
        fun createDialog(type: PatcherEvent.EventDialog.Type, activity: Activity, parentViewGroup: ViewGroup?): EventPopupDialog
    }

    /** An alert for alert events, the image popup for image events. */
    object DefaultFactory : Factory {
        override fun createDialog(type: PatcherEvent.EventDialog.Type, activity: Activity, parentViewGroup: ViewGroup?): EventPopupDialog =
            when (type) {
                PatcherEvent.EventDialog.Type.Alert -> Alert(activity)
                // With no else branch, a new Type fails to compile here until it is handled.
                PatcherEvent.EventDialog.Type.Image -> EventPopupDialogImageWithPinkfong(activity, parentViewGroup)
            }
    }

    /** The event's title and message, with its OK button (where it names one) and close button. */
    private class Alert(private val activity: Activity) : EventPopupDialog() {
        private var dialog: AlertDialog? = null

        override fun show(event: PatcherEvent, onClosed: (okBtnClicked: Boolean) -> Unit): Boolean {
            val content = event.dialog
            dialog = AlertDialog.Builder(activity)
                .setTitle(content.title)
                .setMessage(content.message)
                .apply { if (content.okBtn.isNotEmpty()) setPositiveButton(content.okBtn) { _, _ -> onClosed(true) } }
                .setNegativeButton(content.closeBtn) { _, _ -> onClosed(false) }
                .setOnCancelListener { onClosed(false) }
                .show()
            return true
        }

        override fun dismiss() {
            // Does nothing before show.
            dialog?.dismiss()
        }
    }
}
