/*
 * Runs permission checks and requests for an activity through its ActivityResultRegistry, with
 * both suspend functions and callback variants. onCreate must run first because it stores the
 * owner's lifecycleScope and hands the owner to the requester. The launching methods fail on the
 * uninitialized scope if it has not run. Each callback variant launches in that scope, awaits its
 * suspend counterpart, then invokes the callback on the main dispatcher.
 */
package kr.co.sysavan.sspermission

import androidx.activity.result.ActivityResultRegistry
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SSPermissionActivityResultDelegate(registry: ActivityResultRegistry) :
    DefaultLifecycleObserver {
    private val permissionRequester = PermissionRequester.ByActivityResultLauncher(registry)
    /**
     * Set only in onCreate and tied to the owner's lifecycle, so work launched here is cancelled
     * when the owner is destroyed.
     */
    private lateinit var scope: CoroutineScope

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        scope = owner.lifecycleScope
        permissionRequester.onCreate(owner)
    }

    fun showPermissionDialogIfNeed(
        param: SSPermissionParam = SSPermissionParam.fromResources(),
        skipOptionalRequestAtFirst: Boolean = true,
        skipRequestPermissions: Boolean = false,
        callback: SSPermissionCallback?,
    ) {
        scope.launch {
            val result = showPermissionDialogIfNeed(
                param = param,
                skipOptionalRequestAtFirst = skipOptionalRequestAtFirst,
                skipRequestPermissions = skipRequestPermissions,
            )
            // The callback runs on main so its code may touch UI; a null callback drops the
            // result.
            withContext(Dispatchers.Main) {
                callback?.onRequestPermissionsCallback(result)
            }
        }
    }

    suspend fun showPermissionDialogIfNeed(
        param: SSPermissionParam = SSPermissionParam.fromResources(),
        skipOptionalRequestAtFirst: Boolean = true,
        skipRequestPermissions: Boolean = false,
    ): SSPermissionResult {
        return SSPermissionManager._showPermissionDialogIfNeed(
            param = param,
            skipOptionalRequestAtFirst = skipOptionalRequestAtFirst,
        ) {
            // When skipRequestPermissions is true, the lambda given to the manager does nothing,
            // so no permission request is launched from here.
            if (!skipRequestPermissions) {
                requestPermissions(it)
            }
        }
    }

    fun requestPermissionsAsync(param: SSPermissionParam, callback: SSPermissionCallback?) {
        scope.launch {
            val result = requestPermissions(param)
            withContext(Dispatchers.Main) {
                callback?.onRequestPermissionsCallback(result)
            }
        }
    }

    suspend fun requestPermissions(param: SSPermissionParam): SSPermissionResult {
        return SSPermissionManager._requestPermissions(param, permissionRequester)
    }
}
