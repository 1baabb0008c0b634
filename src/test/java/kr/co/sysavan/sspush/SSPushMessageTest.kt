/*
 * Delivers FCM messages to SSPushServiceFCM on a background thread, as FCM does, and checks which
 * notifications are posted and what a tap does. A message with an sspush_json is shown from its
 * own title and text. Its tap opens the launcher and then SSPushNotificationClickedActivity, which
 * is expected to send a click log to the stub server. A repeat campaign differing only in case is
 * dropped, and a message without sspush_json falls back to FCM's notification. After push is
 * turned off, no new notification is posted. The companion's helpers serve other push tests too.
 */
package kr.co.sysavan.sspush

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlin.concurrent.thread
import kr.co.sysavan.host.addLauncher
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSShared
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PushServer

@RunWith(RobolectricTestRunner::class)
class SSPushMessageTest {
    /**
     * Registered as the launcher, so the tap's first intent can be checked against it.
     */
    class MainActivity : AppCompatActivity()

    companion object {
        /**
         * Stub server shared by the class, collecting click logs, closed after the class.
         */
        val server = PushServer()

        @AfterClass @JvmStatic
        fun stop() = server.close()

        /**
         * FCM hands a message to the app's messaging service, on a thread of its own (data keys,
         * and a notification's), while the main thread runs.
         */
        fun deliver(data: Map<String, String>, title: String? = null, body: String? = null) {
            // A title adds gcm.n.e and gcm.n.title, and a body adds gcm.n.body, so only messages
            // given them carry a notification part.
            val bundle = Bundle().apply {
                data.forEach { (k, v) -> putString(k, v) }
                title?.let { putString("gcm.n.e", "1"); putString("gcm.n.title", it) }
                body?.let { putString("gcm.n.body", it) }
            }
            val service = Robolectric.buildService(SSPushServiceFCM::class.java).create().get()
            // The handler runs on its own thread while this loop idles the main looper a second at
            // a time, so main-thread work it waits on can still run.
            val fcm = thread { service.onMessageReceived(RemoteMessage(bundle)) }
            while (fcm.isAlive) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                fcm.join(20)
            }
        }

        /**
         * Builds a map with one sspush_json key holding a JSON object; extra pairs come after the
         * defaults, so they add to or override title, msg and campaign_id.
         */
        fun sspushJson(campaign: String, vararg more: Pair<String, Any>) =
            mapOf("sspush_json" to JSONObject(mapOf("title" to "News", "msg" to "New songs", "campaign_id" to campaign, *more)).toString())

        /**
         * A getter, read anew at each use, so later checks see notifications posted since.
         */
        val notifications get() = shadowOf(SSShared.appctx.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun aMessageIsShownAndItsTapLogsTheClick() {
        addLauncher(MainActivity::class.java)
        SSPush.initializeSSPush(SSPushConfig(server.url))

        deliver(sspushJson("Spring-1", "plan_id" to "p-7", "linked_popup_event_id_prefix" to "spring_"))
        val shown = notifications.single()
        assertEquals("News", shadowOf(shown).contentTitle)
        assertEquals("New songs", shadowOf(shown).contentText)

        // A tap opens the app, then the clicked activity on top, which logs the click.
        val opened = shadowOf(shown.contentIntent).savedIntents
        assertEquals(MainActivity::class.java.name, opened.first().component!!.className)
        Robolectric.buildActivity(SSPushNotificationClickedActivity::class.java, opened.last()).setup()
        assertTrue(idleUntil { server.clickLogs.isNotEmpty() })
        assertEquals("p-7", server.clickLogs.single().getString("plan_id"))
        assertEquals("Spring-1", server.clickLogs.single().getString("campaign_id"))
        // The patcher shows the linked event next.
        assertEquals("spring_", SSAppProperty.propLinkedPopupEventIdPrefix)

        // The same campaign again is not shown again.
        deliver(sspushJson("spring-1"))
        assertEquals(1, notifications.size)

        // Without an sspush_json, FCM's notification is shown.
        deliver(emptyMap(), "Hello", "A plain notification")
        assertEquals(listOf("Hello"), notifications.filter { shadowOf(it).contentText == "A plain notification" }.map { shadowOf(it).contentTitle })
        // Tapped, the first one still opens its own push.
        assertFalse(shadowOf(shown.contentIntent).isCanceled)
        assertTrue("Spring-1" in shadowOf(shown.contentIntent).savedIntents.last().getStringExtra("sspush_json_bundle")!!)

        // Turned off, nothing is shown.
        SSPush.setPushEnabled(false)
        deliver(sspushJson("Spring-2"))
        // Still the two from before.
        assertEquals(2, notifications.size)
    }
}
