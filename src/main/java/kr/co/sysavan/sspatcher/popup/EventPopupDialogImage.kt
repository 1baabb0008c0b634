/*
 * Decodes the event's downloaded image file into a bitmap and wraps it in an EventPopupImageView
 * with tap areas for OK and close. That view is placed on a translucent black layout. show
 * attaches the layout either to the given parent or to a new full-screen translucent Dialog, and
 * dismiss undoes whichever was used. Subclasses change only where the image sits, through
 * fillLayout.
 */
package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import kr.co.sysavan.sscore.ktx.removeSelfFromParent
import kr.co.sysavan.sspatcher.vo.PatcherEvent

/**
 * The image popup: the event's downloaded image over a dimmed screen, with its OK and close areas.
 * It is laid over [parentViewGroup] when one is given, else shown as a full-screen dialog.
 */
open class EventPopupDialogImage @JvmOverloads constructor(
    protected val activity: Activity,
    private val parentViewGroup: ViewGroup? = null,
) : EventPopupDialog() {
    private var layout: RelativeLayout? = null
    private var dialog: Dialog? = null

    override fun show(event: PatcherEvent, onClosed: (okBtnClicked: Boolean) -> Unit): Boolean {
        // A missing download or an undecodable file ends here before any view is made, so the
        // caller gets false and onClosed is never called.
        val file = event.dialog.imageDownloadElement?.file ?: return false
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return false

        val imageView = EventPopupImageView(activity, bitmap)
        // The tap areas close the popup first and then report, so onClosed runs with the popup
        // already gone.
        val close = { ok: Boolean ->
            dismiss()
            onClosed(ok)
        }
        // Either area may be null, and is then simply not tappable.
        event.dialog.imageOk?.let { imageView.addClickArea(it) { close(true) } }
        event.dialog.imageClose?.let { imageView.addClickArea(it) { close(false) } }

        // ARGB: alpha 0x99 (153 of 255, about 60%) over black, which dims what lies beneath.
        val dlgLayout = RelativeLayout(activity).apply { setBackgroundColor(0x99000000.toInt()) }
        fillLayout(dlgLayout, imageView)
        layout = dlgLayout
        // In the overlay form the layout fills its parent as a plain child view and no dialog is
        // made, so dialog stays null.
        if (parentViewGroup != null) {
            parentViewGroup.addView(dlgLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } else {
            dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setContentView(dlgLayout)
                // Back-press cancel reports false without calling dismiss, since cancelling
                // already closes the dialog.
                setOnCancelListener { onClosed(false) }
                show()
            }
        }
        return true
    }

    /** Lays the image out in the popup: centred. */
    protected open fun fillLayout(dlgLayout: RelativeLayout, eventPopupImageView: EventPopupImageView) {
        (eventPopupImageView.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
        // The centring rule goes on the view's own params before it is added, so addView keeps
        // them.
        dlgLayout.addView(eventPopupImageView)
    }

    /**
     * In the overlay form only the layout removal acts; in the dialog form the dialog closes and
     * its content layout is detached as well.
     */
    override fun dismiss() {
        dialog?.dismiss()
        layout?.removeSelfFromParent()
    }
}
