/*
 * Receives FCM messages and token refreshes. A message becomes an SSPushExtInfo, built from the
 * "sspush_json" data entry or else from the notification payload. All data entries are copied into
 * a Bundle and handed to SSPushMsgHandler. A new token goes to a fresh SSPush_FCM for storage and
 * registration.
 */
package kr.co.sysavan.sspush

import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Random

class SSPushServiceFCM : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        val info = remoteMessage.data["sspush_json"]?.let {
            // A blank value yields null and falls through to the notification; a parse that
            // returns null ends the method.
            if (it.isNullOrBlank()) null else SSPushExtInfo.parse(it) // discard if parse failed
            ?: return
        } ?: notification?.let {
            SSPushExtInfo(
                img_url = it.imageUrl?.toString() ?: "",
                title = it.title ?: "",
                msg = it.body ?: ""
            )
        } ?: return // nothing to show without a notification
        val opts = Bundle().apply {
            remoteMessage.data.forEach {
                putString(it.key, it.value)
            }
        }
        // runBlocking holds the callback thread until handleMessage finishes on the IO dispatcher.
        runBlocking(Dispatchers.IO) {
            SSPushMsgHandler.handleMessage(info, Random().nextInt(), opts, "fcm")
        }
    }

    override fun onNewToken(token: String) {
        SSPush_FCM.logger.debug("onNewToken()")
        SSPush_FCM().sendFCMTokenToSSPushServer(token)
    }

}
