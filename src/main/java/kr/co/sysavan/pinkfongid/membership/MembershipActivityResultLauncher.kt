/*
 * Wraps a registry launcher that opens the membership page and runs a callback when that page
 * returns.
 */
package kr.co.sysavan.pinkfongid.membership

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kr.co.sysavan.sscore.SSShared

sealed class MembershipActivityResultLauncher {
    class MembershipPage(private val registry: ActivityResultRegistry, private val callback: ()->Unit): MembershipActivityResultLauncher(), DefaultLifecycleObserver{

        private lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(owner: LifecycleOwner) {
            // The registry throws if the owner is already started, and it unregisters the launcher
            // when the owner is destroyed. The result is ignored, so callback runs for any
            // outcome.
            launcher = registry.register("MembershipPage", owner, ActivityResultContracts.StartActivityForResult()) {
                callback()
            }
        }

        fun launchMembershipPage(bundle: Bundle? = null) {
            val intent = MembershipManager.getMembershipPageIntent(SSShared.appctx, bundle)
            // Because launcher is lateinit, calling this before onCreate throws
            // UninitializedPropertyAccessException.
            launcher.launch(intent)
        }
    }
}
