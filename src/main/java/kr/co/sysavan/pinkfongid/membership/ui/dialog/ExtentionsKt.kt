/*
 * Extension that shows an AlertDialog while keeping the immersive system UI hidden.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sscore.SSCoreUtils

fun AlertDialog.showAndHideSystemUI() {
    val window = window
    if (window != null) {
        // Not focusable while being shown, so the system bars stay hidden; the flag is cleared
        // afterwards so the buttons take input.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )

        SSCoreUtils.useImmersiveStickyMode(window)

        show()

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    } else {
        show()
    }
}
