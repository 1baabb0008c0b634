/*
 * Creates a delegate on an activity's result registry and initializes it at once.
 */
@file:JvmName("SSPermissionActivityResultDelegateKt")

package kr.co.sysavan.sspermission

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.registerSSPermissionActivityResultDelegate(): SSPermissionActivityResultDelegate {
    return SSPermissionActivityResultDelegate(activityResultRegistry).apply {
        // Calls onCreate directly, so the scope is ready on return.
        onCreate(this@registerSSPermissionActivityResultDelegate)
    }
}
