/*
 * Connects FCM to the push server. Initialization checks Play Services, fetches the current token
 * and saves it in SSPushPref. It then registers through SSPushRegisterTask, with the changed flag
 * from setPref as the force argument. Registration reads the token back from prefs, so it must run
 * after the save.
 */
package kr.co.sysavan.sspush

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

class SSPush_FCM(): ISSPushClient {
    companion object {
        private const val PREF_FCM_DEVICETOKEN = "fcm_device_token"
        /**
         * Internal so SSPushServiceFCM logs through the same logger.
         */
        internal val logger: SSLogger by lazy { SSLogger.getLogger { } }
        private fun checkPlayServices(): Boolean {
            val avail = GoogleApiAvailability.getInstance()
            val ctx = SSShared.appctx
            // Any status other than SUCCESS counts as unavailable.
            return avail.isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
        }
    }
    override fun initializeSSPushClient(conf: SSPushConfig) {
        if (!checkPlayServices()) {
            logger.warning("Google Play Service not available")
            return
        }
        // Passing null makes sendFCMTokenToSSPushServer ask Firebase for the current token.
        sendFCMTokenToSSPushServer(null)
    }

    private fun saveTokenAndSend(client: SSPush_FCM, token: String?) {
        // Null or empty tokens are dropped, so nothing is stored and nothing is registered.
        if (token.isNullOrEmpty()) return
        val changed = SSPushPref.setPref(PREF_FCM_DEVICETOKEN, token)
        logger.debug("FCM Token: $token (changed: $changed)")
        // Session time is not updated; registration is forced only when the stored token changed.
        client.registerToSSPushServer(false, changed)
    }

    /**
     * The lock covers only starting the token request; the completion listener runs later, outside
     * it.
     */
    @Synchronized
    internal fun sendFCMTokenToSSPushServer(newToken: String?) {
        if (newToken.isNullOrEmpty()) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // On failure only a warning is logged and the saved token stays as it was.
            firebaseMessaging.token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    logger.warning("getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get the FCM registration token
                val token = task.result
                saveTokenAndSend(this, token)
            }
        } else {
            saveTokenAndSend(this, newToken)
        }
    }

    override fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean) {
        // The check repeats here because the onNewToken path reaches registration without
        // initializeSSPushClient.
        if (!checkPlayServices()) return
        SSPushRegisterTask.sendToSSPushServer("fcm", getFCMDeviceToken(), updateSessionTime, force)
    }

    private fun getFCMDeviceToken(): String {
        // Returns "" when no token has been saved yet.
        return SSPushPref.getPref(PREF_FCM_DEVICETOKEN)
    }
}
