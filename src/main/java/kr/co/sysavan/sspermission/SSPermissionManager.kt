/*
 * Runs Android runtime permission requests: an optional one-time explanatory popup, repeated OS
 * prompts for required permissions, a fallback alert that sends the user to the system app
 * settings, and a final result read from the parameter object. The async entry points launch in
 * the AppCompatActivity's lifecycleScope and deliver the result to a callback on the main thread.
 * The suspend entry points funnel into _showPermissionDialogIfNeed and _requestPermissions, both
 * of which run on Dispatchers.Main. One SharedPreferences flag records whether the popup is still
 * due, and it is cleared only after every required permission has been granted. OS results for
 * manual requests come back through handleOnRequestPermissionsResult, which forwards them to
 * whatever PermissionRequester.ByManual.currentInstance holds.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.startup.Initializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog

object SSPermissionManager {
    /**
     * The same string serves as both the SharedPreferences file name and the boolean key inside
     * it.
     */
    private const val SHOW_PERMISSION_DIALOG = "SHOW_PERMISSION_DIALOG"

    /**
     * Read lazily, once, from this package's own PackageInfo; a null requestedPermissions becomes
     * an empty array.
     */
    internal val manifestUsePermissions: Array<String> by lazy {
        SSShared.appctx.packageManager.getPackageInfoCompat(
            SSShared.appctx.packageName,
            PackageManager.GET_PERMISSIONS
        ).requestedPermissions ?: emptyArray()
    }

    /**
     * Defaults to true when nothing has been stored yet, so the popup is due until it is
     * explicitly cleared.
     */
    fun needShowPermissonDialog(): Boolean {
        return SSShared.appctx
            .getSharedPreferences(SHOW_PERMISSION_DIALOG, Context.MODE_PRIVATE)
            .getBoolean(SHOW_PERMISSION_DIALOG, true)
    }

    /**
     * Re-arms the flag, so the next _showPermissionDialogIfNeed shows the popup again if
     * SSCore.isUnderKoreaLaw also holds.
     */
    fun resetNeedShowPermissionDialog() {
        setNeedShowPermissionDialog(true)
    }

    private fun setNeedShowPermissionDialog(show: Boolean) {
        SSShared.appctx
            .getSharedPreferences(SHOW_PERMISSION_DIALOG, Context.MODE_PRIVATE)
            .edit()
            .also { editor ->
                editor.putBoolean(SHOW_PERMISSION_DIALOG, show)
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next needShowPermissonDialog already sees the new value.
                editor.apply()
            }
    }

    /**
     * Checked against the application context, so the answer does not depend on which activity is
     * current.
     */
    fun hasPermission(permission: String): Boolean {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(SSShared.appctx, permission)
    }

    //true: go to system settings
    private suspend fun showMoveToSystemSettingsAlert(activity: Activity): Boolean  =
        withContext(Dispatchers.Main) {
            // Not cancelable, so the suspension ends only when the user picks one of the two
            // buttons.
            val shown = SuspendSimpleAlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(R.string.sspermission_denied_message)
                .setPositiveButton(R.string.sspermission_denied_go_setting)
                .setNegativeButton(R.string.sspermission_denied_finish)
                .setCancelable(false)
                .show()

            if (shown) {
                // The process-wide lifecycle is used because opening the settings screen sends the
                // whole app to the background, and returning brings it back.
                val lifecycle = ProcessLifecycleOwner.get().lifecycle
                suspendCancellableCoroutine<Unit> { continuation ->
                    val comeBackObserver = object : DefaultLifecycleObserver {
                        var onPauseFlag = false

                        override fun onResume(owner: LifecycleOwner) {
                            if (!onPauseFlag) return
                            continuation.resume(Unit)
                            // The observer is removed after resuming, so later foreground
                            // transitions cannot resume the same continuation a second time, which
                            // would throw.
                            lifecycle.removeObserver(this)
                        }

                        override fun onPause(owner: LifecycleOwner) {
                            //skip the onResume delivered right after registering the observer
                            onPauseFlag = true
                        }
                    }

                    lifecycle.addObserver(comeBackObserver)
                    // If the waiting coroutine is cancelled, for example because the activity's
                    // scope ends, the observer is detached so it is not left registered.
                    continuation.invokeOnCancellation {
                        lifecycle.removeObserver(comeBackObserver)
                    }

                    // The settings screen is opened only after the observer is registered, so the
                    // pause caused by leaving the app is caught.
                    SSCoreUtils.moveToSystemAppSettings(activity)
                }
            }

            // When false, _requestPermissions stops retrying the required permissions.
            return@withContext shown
        }

    /**
     * The activity's permission result callback must call this; if no ByManual instance is
     * current, the result is dropped.
     */
    fun handleOnRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        PermissionRequester.ByManual.currentInstance.get()?.handleOnRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    fun showPermissionDialogIfNeedAsync(param: SSPermissionParam = SSPermissionParam.fromResources(), skipOptionalRequestAtFirst: Boolean = true, skipRequestPermissions: Boolean = false, callback: SSPermissionCallback?) {
        val activity = param.activity
        // Throws synchronously, before any coroutine is launched.
        if (activity !is AppCompatActivity) throw IllegalStateException("AppCompatActivity에서만 가능합니다.")

        // If the activity is destroyed first, the coroutine is cancelled and the callback never
        // runs.
        activity.lifecycleScope.launch {
            val result = showPermissionDialogIfNeed(param, skipOptionalRequestAtFirst, skipRequestPermissions = skipRequestPermissions)
            withContext(Dispatchers.Main) {
                callback?.onRequestPermissionsCallback(result)
            }
        }
    }

    suspend fun showPermissionDialogIfNeed(param: SSPermissionParam = SSPermissionParam.fromResources(), skipOptionalRequestAtFirst: Boolean = true, skipRequestPermissions: Boolean = false): SSPermissionResult {
        // With skipRequestPermissions set, only the popup is shown (if due), and the current grant
        // state is returned.
        return _showPermissionDialogIfNeed(param, skipOptionalRequestAtFirst) {
            if (!skipRequestPermissions) {
                requestPermissions(it)
            }
        }
    }

    internal suspend fun _showPermissionDialogIfNeed(param: SSPermissionParam = SSPermissionParam.fromResources(), skipOptionalRequestAtFirst: Boolean, actionRequestPermission: suspend (SSPermissionParam) -> Unit): SSPermissionResult {
        return withContext(Dispatchers.Main) {
            // The popup appears only while the preference flag is still set and
            // SSCore.isUnderKoreaLaw is true.
            val showPopupDialogWhenGranted = (needShowPermissonDialog() && SSCore.isUnderKoreaLaw)
            if (showPopupDialogWhenGranted) {
                // Suspends until the popup's click listener fires; cancellation dismisses the
                // dialog instead.
                suspendCancellableCoroutine<Unit> { continuation ->
                    val dialog = SSPermissionPopupDialog(param, object: View.OnClickListener {
                        override fun onClick(v: View) {
                            continuation.resume(Unit)
                        }
                    })
                    dialog.setCancelable(false)
                    dialog.show()

                    continuation.invokeOnCancellation {
                        dialog.dismiss()
                    }
                }
            }

            // A fresh mutable optional list lets the next lines clear it without touching the
            // caller's param.
            val requestParam = param.copy(optionalPerms = param.optionalPerms.toMutableList())
            // Optional permissions are requested only when the popup was shown and
            // skipOptionalRequestAtFirst is false; otherwise only the required ones are asked for.
            if (skipOptionalRequestAtFirst || !showPopupDialogWhenGranted) {
                requestParam.optionalPerms.clear()
            }
            actionRequestPermission(requestParam)

            // The result is read from the original param, so it still reports the optional
            // permissions even when they were not requested.
            val result = param.getResult()
            if (showPopupDialogWhenGranted && result.allRequiredPermissionsAllowed) {
                setNeedShowPermissionDialog(false)
            }

            return@withContext result
        }
    }

    fun requestPermissionsAsync(param: SSPermissionParam, callback: SSPermissionCallback?) {
        (param.activity as? AppCompatActivity)?.lifecycleScope?.launch {
            val result = requestPermissions(param)
            withContext(Dispatchers.Main) {
                callback?.onRequestPermissionsCallback(result)
            }
        } ?: throw IllegalStateException("AppCompatActivity에서만 가능합니다.")
    }

    suspend fun requestPermissions(param: SSPermissionParam): SSPermissionResult {
        // The request runs inside a helper activity that is finished afterwards. The param is
        // re-bound to that activity, so its rationale checks and any app exit use it.
        if (param.useHelperActivity) {
            return PermissionHelperActivity.awaitStartActivityAndFinish(param.activity) {
                _requestPermissions(param.copy(activity = it), PermissionRequester.ByManual(it))
            }
        } else {
            return _requestPermissions(param, PermissionRequester.ByManual(param.activity))
        }
    }

    internal suspend fun _requestPermissions(param: SSPermissionParam, requester: PermissionRequester): SSPermissionResult {
        return withContext(Dispatchers.Main) {
            // Below Android M, permissions are granted at install time, so nothing is requested
            // and the result is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Example: with required permissions [CAMERA, LOCATION] and CAMERA already
                // granted, only LOCATION is sent to the OS.
                var requiredPermsToRequest = param.requiredPerms.filterNot { hasPermission(it) }
                if (requiredPermsToRequest.isNotEmpty()) {
                    while (true) {
                        val requestPermissionResults = requester.requestPermissionsToOS(requiredPermsToRequest)
                        val requestDeniedPerms = requestPermissionResults.filterValues { !it }.keys
                        if (requestDeniedPerms.isEmpty()) break

                        //다시 보지 않기 (영구 거부) 상태인 경우, 거부되었을 시 안드로이드 기본 권한 요청 다이얼로그가 안 뜨게 된다.
                        val needForceGoSettings = requestDeniedPerms.any { !param.activity.shouldShowRequestPermissionRationale(it) }
                        // A denied permission that reports no rationale means the OS will not
                        // prompt again. The only way on is the settings alert; if that is disabled
                        // or declined, the loop stops.
                        if (needForceGoSettings) {
                            if (param.showMoveToSystemSettingsAlertIfFail) {
                                val go = showMoveToSystemSettingsAlert(param.activity)
                                if (!go) break
                            } else {
                                break
                            }
                        }

                        //거부 시 다시 시도하되 (계속 맞춰야 함) 이미 허가가 난 것과는 제외해야 한다. (Intersection Operation)
                        requiredPermsToRequest = param.requiredPerms.filterNot { hasPermission(it) }
                        // If the denied permissions still allow a rationale, the loop prompts
                        // again at once. It therefore ends only when all required permissions are
                        // granted or a permanent denial stops it.
                        if (requiredPermsToRequest.isEmpty()) break
                    }
                }

                val optionalPermsToRequest = param.optionalPerms.filterNot { hasPermission(it) }
                // Optional permissions are requested once, and their outcome is ignored here; it
                // appears only through getResult.
                requester.requestPermissionsToOS(optionalPermsToRequest)
            }

            val result = param.getResult()
            // Exits the app when a required permission is still missing and the param asks for
            // that.
            if (param.forceFinishIfRequiredRequestFail && !result.allRequiredPermissionsAllowed) {
                SSCore.exitApp(param.activity)
            }

            return@withContext result
        }
    }

    /**
     * Does nothing; the startup initializer calls it.
     */
    fun initialize() {
    }

    /**
     * The dependencies list makes App Startup run SSCore's initializer before this one.
     */
    class AndroidXStartUpInitializer : Initializer<SSPermissionManager> {
        override fun create(context: Context): SSPermissionManager {
            initialize()
            return SSPermissionManager
        }

        override fun dependencies(): List<Class<out Initializer<*>>> {
            return listOf(SSCore.AndroidXStartUpInitializer::class.java)
        }
    }
}
