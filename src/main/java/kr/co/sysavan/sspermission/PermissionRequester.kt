/*
 * Asks Android for runtime permissions from a coroutine and returns each permission name mapped to
 * whether it was granted. ByManual sends a random request code through
 * ActivityCompat.requestPermissions and suspends until the host activity passes its
 * onRequestPermissionsResult data to handleOnRequestPermissionsResult, which finds the waiting
 * callback by that code. ByActivityResultLauncher registers a RequestMultiplePermissions launcher
 * when its lifecycle owner is created, so onCreate must run before any request. Its result resumes
 * a continuation kept in a companion field shared by every instance.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 하나 또는 여러개 권한을 동시에 물을 수 있다면 하나의 함수로 진행하도록 한다
 */
sealed class PermissionRequester {
    /**
     * 권한 요청 - OS가 권한 팝업을 띄우는 부분
     * 최대한 단순하게 유지한다
     */
    abstract suspend fun requestPermissionsToOS(permissions: List<String>): Map<String, Boolean>

    /**
     * onRequestPermissionsResult 을 받는 방식으로 권한 요청
     */
    class ByManual(private val activity: Activity) : PermissionRequester() {
        companion object {
            /**
             * Points weakly at the ByManual whose request is pending, so the activity is not held
             * alive; it is set before each request and cleared when that request ends.
             */
            internal var currentInstance: WeakReference<ByManual> =
                WeakReference<ByManual>(null)
        }

        // Keyed by request code; an entry is removed when its result arrives or its coroutine is
        // cancelled.
        internal val requestId2Callback: MutableMap<Int, ((Array<String>, Array<Boolean>) -> Unit)> =
            mutableMapOf()

        // An empty list returns an empty map without asking the OS; otherwise the request is made
        // on the main thread.
        override suspend fun requestPermissionsToOS(permissions: List<String>): Map<String, Boolean> =
            if (permissions.isEmpty()) emptyMap()
            else withContext(Dispatchers.Main) {
                val weakReference = WeakReference(this@ByManual)
                currentInstance = weakReference
                try {
                    // Random.nextInt(1, Int.MAX_VALUE) gives a code from 1 to Int.MAX_VALUE - 1,
                    // since the upper bound is exclusive.
                    suspendCancellableCoroutine { continuation ->
                        val requestId = Random.nextInt(1, Int.MAX_VALUE)
                        // Names and flags are paired by position, so names ["A", "B"] with flags
                        // [true, false] give {A=true, B=false}.
                        requestId2Callback[requestId] = { arrPermission, arrIsGranted ->
                            continuation.resume(arrPermission.zip(arrIsGranted).toMap())
                            requestId2Callback.remove(requestId)
                        }
                        // After cancellation the entry is gone, so a late result finds no callback
                        // and is dropped.
                        continuation.invokeOnCancellation {
                            requestId2Callback.remove(requestId)
                        }
                        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestId)
                    }
                } finally {
                    // NonCancellable lets the clearing run even when the coroutine was cancelled.
                    withContext(NonCancellable) {
                        weakReference.clear()
                    }
                }
            }

        // Result codes with no pending entry are ignored.
        fun handleOnRequestPermissionsResult(
            requestCode: Int, permissions: Array<out String>, grantResults: IntArray
        ) {
            requestId2Callback[requestCode]?.let { callback ->
                callback(permissions as Array<String>, grantResults.map { it == PackageManager.PERMISSION_GRANTED }.toTypedArray())
            }
        }
    }

    class ByActivityResultLauncher(
        private val registry: ActivityResultRegistry
    ) : PermissionRequester(), DefaultLifecycleObserver {
        companion object {
            var currentContinuation: Continuation<Map<String, Boolean>>? = null
        }

        private lateinit var launcher: ActivityResultLauncher<Array<String>>
        /**
         * Registers under the fixed key "SSPermission" for this owner; requesting before this runs
         * fails on the uninitialised lateinit launcher.
         */
        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "SSPermission",
                owner,
                ActivityResultContracts.RequestMultiplePermissions()
            ) {
                currentContinuation?.resume(it)
                currentContinuation = null
            }
        }

        /**
         * An empty list is still passed to the launcher.
         */
        override suspend fun requestPermissionsToOS(permissions: List<String>): Map<String, Boolean> =
            suspendCoroutine {
                currentContinuation = it
                launcher.launch(permissions.toTypedArray())
            }
    }
}
