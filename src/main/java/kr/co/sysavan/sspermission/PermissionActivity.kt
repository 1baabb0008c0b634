/*
 * Provides a base screen that asks for runtime permissions through SSPermissionManager, either as
 * a dialog or as a direct request, each launched in a lifecycleScope coroutine. Both paths build
 * SSPermissionParam from resources with useHelperActivity off, and onRequestPermissionsResult
 * forwards the system answers to the manager. handlePermissionResult reduces the returned result
 * to a PermissionStatus and passes it to endCheckPermission, which subclasses override. The screen
 * also exits the app on Back and keeps the display on only while resumed.
 */
package kr.co.sysavan.sspermission

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

/**
 * Open so that subclasses can override endCheckPermission to react to each outcome.
 */
@Deprecated(
    "Use AppCompatActivity.registerSSPermissionActivityResultDelegate()"
)
open class PermissionActivity : AppCompatActivity() {

    /**
     * FAIL and FAIL_FINISH both mean a required permission was denied; FAIL_FINISH is chosen only
     * when the caller asked to finish on failure.
     */
    enum class PermissionStatus {
        /**
         * 모두 허용
         */
        SUCCESS_ALL,

        /**
         * 필수 권한만 허용
         */
        SUCCESS_REQUIRED,

        /**
         * 필수 권한 체크 실패 원인
         */
        FAIL, FAIL_FINISH
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sspermission_activity_permission)
        // Runs on each creation, ahead of any request made by this screen.
        SSPermissionManager.initialize()
    }


    /**
     * PermissionActivity 창을 띄우지 않고 Dialog 띄울 경우를 위해
     */
    fun showPermissionDialog(withOptionalPermissionsAtFirst: Boolean = false) {
        lifecycleScope.launch {
            val param = SSPermissionParam.fromResources(this@PermissionActivity).also {
                // Used not helper-activity but this-activity instead
                it.useHelperActivity = false
            }
            // The flag is inverted: passing false, the default, skips optional permissions on the
            // first prompt.
            SSPermissionManager.showPermissionDialogIfNeed(
                param, skipOptionalRequestAtFirst = !withOptionalPermissionsAtFirst
            ).also {
                // Passing true means any denied required permission ends as FAIL_FINISH, which by
                // default finishes the activity.
                handlePermissionResult(it, true)
            }
        }
    }

    /**
     * PermissionActivity 창을 띄우지 않고 권한확인하고 싶을 경우 호출한다.
     */
    fun requestPermission(
        withOptionalPermissions: Boolean = false,
        forceFinishFailRequest: Boolean = false
    ) {
        lifecycleScope.launch {
            val param = SSPermissionParam.fromResources(this@PermissionActivity).also {
                it.forceFinishIfRequiredRequestFail = forceFinishFailRequest
                // Used not helper-activity but this-activity instead
                it.useHelperActivity = false
                // Clearing optionalPerms limits this request to the required permissions.
                if (!withOptionalPermissions) {
                    it.optionalPerms.clear()
                }
            }

            SSPermissionManager.requestPermissions(param).also {
                handlePermissionResult(it, forceFinishFailRequest)
            }
        }
    }


    /**
     * Only the denied counts decide the status. For example, 0 required and 2 optional denied
     * gives SUCCESS_REQUIRED, while 1 required denied gives FAIL_FINISH when
     * forceFinishFailRequest is true and FAIL otherwise.
     */
    private fun handlePermissionResult(
        result: SSPermissionResult,
        forceFinishFailRequest: Boolean
    ) {
        val deniedRequired = result.deniedRequiredPermissions.size
        val deniedOptional = result.deniedOptionalPermissions.size
        if (deniedRequired == 0 && deniedOptional == 0) {
            // 성공처리, 모든 권한이 허용됨.
            endCheckPermission(PermissionStatus.SUCCESS_ALL)
        } else if (deniedRequired == 0) {
            // 성공 처리, 필수 권한만 허용
            endCheckPermission(PermissionStatus.SUCCESS_REQUIRED)
        } else {
            // 실패
            if (deniedRequired > 0 && forceFinishFailRequest) {
                // 강제 종료 처리
                endCheckPermission(PermissionStatus.FAIL_FINISH)
            } else {
                endCheckPermission(PermissionStatus.FAIL)
            }
        }
    }

    /**
     * 권한 관련 - 필수 권한, 선택적 권한 체크가 끝났을 때 callback
     * 오버라이드 해서 처리하기
     */
    open fun endCheckPermission(status: PermissionStatus) {
        // 기본은 FAIL_FINISH 일 때 현재 액티비티를 종료한다.
        // 경우에 따라 다르게 처리 가능, 함수 오버라이드해서 처리하기.
        if (status == PermissionStatus.FAIL_FINISH) {
            finish()
        }
    }

    /**
     * Shows an informational message whose confirm button only dismisses it; nothing is requested
     * or recorded.
     */
    fun showAllowPermissionDialog() {
        val txt = getString(R.string.sspermission_allow_message)

        AlertDialog.Builder(
            this,
            R.style.Theme_AppCompat_Light_Dialog_Alert
        )
            .setMessage(txt)
            .setPositiveButton(R.string.sspermission_allow_confirm) { _, _ -> }
            .create().apply {
                showWithCurrentSystemUI(this@PermissionActivity)
            }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forwards every system permission answer to the manager, since requests made here run on
        // this activity rather than a helper.
        SSPermissionManager.handleOnRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Back exits the whole app through SSCore instead of closing only this screen, and the key is
     * reported as handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = when (keyCode) {
        KeyEvent.KEYCODE_BACK -> {
            SSCore.exitApp(this, true)
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        // Sets the fade animations for the transition each time this screen pauses.
        overridePendingTransition(
            R.anim.sspermission_activity_fade_in,
            R.anim.sspermission_activity_fade_out
        )
        super.onPause()

        // The keep-screen-on flag is added in onResume and cleared here, so it applies only while
        // this screen is in the foreground.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onResume() {
        super.onResume()

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
