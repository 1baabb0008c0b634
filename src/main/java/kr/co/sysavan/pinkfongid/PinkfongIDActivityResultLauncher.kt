/*
 * Wraps the AndroidX activity-result API so a screen can start the sign-in flow or the profile
 * page and get a callback when it returns. Each nested launcher registers a StartActivityForResult
 * contract in onCreate under a fixed key, tied to the owner's lifecycle. The launch methods use
 * that registration, so onCreate must run before any launch, or reading the lateinit launcher
 * throws. Login turns the returned code and data into a LoginResult, while ShowProfile only
 * signals that the page closed.
 */
package kr.co.sysavan.pinkfongid

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The private constructor lets only the nested Login and ShowProfile classes extend this type.
 */
abstract class PinkfongIDActivityResultLauncher private constructor() {
    class Login(
        private val registry: ActivityResultRegistry,
        private val callback: (PinkfongID.LoginResult) -> Unit
    ) :
        PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {
        private lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "PIDLogin",
                owner,
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                val loginResult = PinkfongID.LoginResult.fromOnActivityResult(
                    result.resultCode,
                    result.data
                )

                callback(loginResult)
            }
        }

        /**
         * The throttle timestamp lives in PinkfongID, so every Login launcher shares it. For
         * example, a call 1500 ms after the last start returns without launching, and a call at
         * 2000 ms goes ahead.
         */
        fun launchLogin(signupFirst: Boolean = false) {
            // Ignore repeated launches within two seconds
            if (System.currentTimeMillis() - PinkfongID.authStartFlowTime < 2000)
                return

            // The time is stamped before the intent is built, so even a launch that fails after
            // this point blocks the next two seconds.
            PinkfongID.authStartFlowTime = System.currentTimeMillis()

            val intent = PinkfongID.getIntentToLoginWithActivityForResult(signupFirst)
            launcher.launch(intent)
        }
    }

    class ShowProfile(
        private val registry: ActivityResultRegistry,
        private val callback: () -> Unit
    ) :
        PinkfongIDActivityResultLauncher(), DefaultLifecycleObserver {
        private lateinit var launcher: ActivityResultLauncher<Intent>

        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.register(
                "PIDProfile",
                owner,
                ActivityResultContracts.StartActivityForResult()
            ) { _ ->
                callback()
            }
        }

        fun launchShowProfile() {
            // The page opens only once the token fetch calls back, and the fetched access token
            // goes into the page intent.
            PinkfongID.fetchAccessTokenAsync(true) { fetch ->
                val intent = PinkfongID.getShowProfilePageIntent(fetch.accessToken)
                launcher.launch(intent)
            }
        }

    }
}
