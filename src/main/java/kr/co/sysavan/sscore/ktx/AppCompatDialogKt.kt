/*
 * Mirrors the host activity's system bar state onto this dialog's window before the caller's show
 * action runs. The window is first marked not focusable, then either the legacy visibility bits or
 * the inset-controller bar behavior and hidden bar types are copied, depending on API level. After
 * showAction returns, the flag is cleared. The copying must come before showAction so the window's
 * first appearance already carries the activity's bar state.
 */
package kr.co.sysavan.sscore.ktx

import android.app.Activity
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import androidx.appcompat.app.AppCompatDialog
import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSCore

/**
 * 현재 시스템 UI 상태를 가져와서, [AppCompatDialog]를 [show] 합니다.
 *
 * Android API 30미만에서는, [activity]의 시스템 UI 상태를 직접 적용하고,
 * API 30이상에서는, [AppCompatDialog.create]를 콜한 뒤
 * 다이얼로그의 [Window.getInsetsController], 그리고 [activity] [Activity.getWindow]의 [WindowInsets]를 불러와서 시스템 UI 상태를 적용합니다.
 *
 * 보여주는 동안에는 다이얼로그 창을 잠시 포커스 불가 상태로 둡니다.
 */
fun AppCompatDialog.showWithCurrentSystemUI(
        activity: Activity? = SSActivityLifeCycle.currentActivity,
        showAction: () -> Unit = { show() }
) {
    // This is set before any copying and cleared only after showAction returns. With a null
    // window, both steps are skipped.
    window?.setFlags(FLAG_NOT_FOCUSABLE, FLAG_NOT_FOCUSABLE)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // create() builds the dialog's views without showing it, so the insets controller read
        // below exists on API 30 and later.
        create()
    }

    val dialogWindow = window
    val activityWindow = activity?.window
    if (dialogWindow != null && activityWindow != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val dialogInsetController = dialogWindow.insetsController
                val activityInsetController = activityWindow.insetsController
                if (dialogInsetController != null && activityInsetController != null) {
                    // Only the bar behavior is copied here. Which bars are shown is decided
                    // separately from the activity's current insets.
                    dialogInsetController.systemBarsBehavior = activityInsetController.systemBarsBehavior
                }
                // rootWindowInsets is null while the activity's decor view is not attached. In
                // that case no bars are hidden on the dialog.
                val rootWindowInsets = activityWindow.decorView.rootWindowInsets
                if (rootWindowInsets != null) {
                    // Each bar type the activity currently hides is hidden on the dialog too. Bars
                    // visible on the activity are left at the dialog's default.
                    listOf(
                            WindowInsets.Type.statusBars(),
                            WindowInsets.Type.navigationBars(),
                            WindowInsets.Type.captionBar()
                    )
                            .filter { !rootWindowInsets.isVisible(it) }
                            .forEach { inset -> dialogWindow.insetsController?.hide(inset) }
                }
            } catch (e: Throwable) {
                // Any failure is logged and swallowed, so the dialog is still shown.
                SSCore.logger.error("", e)
            }
        } else {
            // Below API 30, the whole legacy visibility bit set is copied as is.
            @Suppress("DEPRECATION")
            dialogWindow.decorView.systemUiVisibility = activityWindow.decorView.systemUiVisibility
        }
    }

    // The flag is cleared right after this returns, so only work done synchronously inside
    // showAction sees the window as not focusable.
    showAction()
    window?.clearFlags(FLAG_NOT_FOCUSABLE)
}
