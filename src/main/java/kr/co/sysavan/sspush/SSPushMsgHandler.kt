/*
 * Turns a push payload into a posted Android notification. handleMessage returns early when push
 * is disabled or the campaign checks fail. Those checks compare against the last stored campaign
 * id and, when a maximum show count is set, against histories shared across processes. It then
 * builds the notification: text, icons, sound defaults, a launch PendingIntent stack and an
 * optional big picture. notifyPush posts it on the main thread and then updates the badge and
 * briefly holds a wake lock. State carried between calls lives in SSPushPref.campaignId and the
 * shared "sspush_history_log" value.
 */
package kr.co.sysavan.sspush

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager

import androidx.annotation.RequiresPermission
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.Random
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.cancellable

import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSInterProcessDataProvider
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.launchIntent
import kr.co.sysavan.sscore.ktx.newCallGet

import org.json.JSONArray

object SSPushMsgHandler {
    /**
     * Each call gets a fresh random notification id, which is also the PendingIntent request code.
     * It passes no extras and is never silent.
     */
    suspend fun handleMessage(pei: SSPushExtInfo, pushType: String) = handleMessage(pei, Random().nextInt(), null, pushType)

    suspend fun handleMessage(pei: SSPushExtInfo, notiId: Int, passExtra: Bundle?, pushType: String, silent: Boolean = false)
    {
        if (SSPush.isPushEnabled().not()) {
            return
        }

        var campaignMaxCntCond = true
        // An unset preference reads as "", but a payload with an empty campaign_id skips every
        // campaign check, so messages without a campaign are never deduplicated.
        val lastCampaignId = SSPushPref.campaignId.get("")
        if (pei.campaign_id.isNotEmpty()) {
            // Only the single most recent id is remembered. A sequence A, B, A therefore shows the
            // second A, while A, A drops it, and so would "A" after "a".
            if (lastCampaignId.equals(pei.campaign_id, ignoreCase = true)) {
                // skip. 이전 캠페인 ID 와 같은 메시지는 표시하지 않는다.
                return
            }
            // The id is stored before the max-count check, so a message that the count then blocks
            // still becomes the last campaign id.
            SSPushPref.campaignId.set(pei.campaign_id)
            if (pei.max_show_cnt > 0) {
                campaignMaxCntCond = checkUnderMaxShowCountCondition(pei)
            }
        }
        if (!campaignMaxCntCond) {
            return
        }

        val config = SSPush.config
        val appctx = SSShared.appctx
        val notiChannelId = appctx.getString(R.string.sspush_default_notification_channel_id)
        val nbuilder = NotificationCompat.Builder(appctx, notiChannelId).apply {
            // Set the notification contents
            setAutoCancel(true)
            setContentText(pei.msg)
            setNumber(pei.badge_cnt)

            // For a big text notification
            val bigTextStyle = NotificationCompat.BigTextStyle().apply<NotificationCompat.BigTextStyle> {
                // Overrides ContentText in the big form of the template.
                bigText(pei.msg)
                if (pei.title.isNotBlank()) {
                    setBigContentTitle(pei.title)
                }
            }
            setStyle(bigTextStyle)
            if (pei.title.isNotBlank()) {
                setContentTitle(pei.title)
            }

            val icon = SSShared.appctx.applicationInfo.icon
            setSmallIcon(icon)

            // On Lollipop and later, a configured circle icon replaces the app icon as the small
            // icon and sets the tint. The app-icon large icon is then dropped unless
            // useLargeAndSmallIconBoth is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                var setLargeIcon = true
                if (config.iconCircleResValue != 0) {
                    setSmallIcon(config.iconCircleResValue)
                    color = config.iconCircleColorValue

                    if (config.useLargeAndSmallIconBoth.not()) {
                        setLargeIcon = false
                    }
                }
                if (setLargeIcon) {
                    val largeIcon = BitmapFactory.decodeResource(appctx.resources, icon)
                    setLargeIcon(largeIcon)
                }
            }

            // 푸시 메세지 소리 및 진동은 요청된 권한이 있을 때만 설정한다.
            val defaults = if (appctx.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE)== PackageManager.PERMISSION_GRANTED) {
                // use default values
                Notification.DEFAULT_ALL
            }
            else {
                // use only lights and sound
                Notification.DEFAULT_LIGHTS or Notification.DEFAULT_SOUND
            }
            // Without VIBRATE permission, DEFAULT_ALL would include vibration, so only lights and
            // sound are requested.
            setDefaults(defaults)
            setSilent(silent)

            var launchIntents: MutableList<Intent> = mutableListOf()
            // The package is cleared and the flags are assigned rather than OR-ed, so any flags
            // the launch intent carried are replaced by these three.
            val intentLaunch = SSShared.appctx.launchIntent.apply {
                `package` = null
                if (passExtra != null) {
                    putExtras(passExtra)
                }
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            if (pei.linkedPopupEventIdPrefix.isNotBlank()) {
                SSAppProperty.propLinkedPopupEventIdPrefix = pei.linkedPopupEventIdPrefix
                // The prefix stays valid for one day from now, for example now + 86,400,000 ms. It
                // is saved while the notification is being built, even if notifyPush later
                // suppresses it in the foreground.
                SSAppProperty.propLinkedPopupEventExpiredTime =  (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))
            }
            launchIntents.add(intentLaunch)

            // getActivities puts the last intent on top. By default the clicked-handler activity
            // opens above the launch activity and receives the payload JSON plus passExtra; with
            // customNotificationClicked set, only the app's launch intent runs.
            if (!config.customNotificationClicked) {
                val intentNotiClicked: Intent = Intent(appctx, SSPushNotificationClickedActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("sspush_json_bundle", pei.toJSONObject().toString())
                    if (passExtra != null) {
                        putExtras(passExtra)
                    }
                }
                launchIntents.add(intentNotiClicked)
            }

            // Each notification's id is its request code, so a new one leaves the pending intent of
            // earlier ones in place.
            var pendingFlags = PendingIntent.FLAG_CANCEL_CURRENT or
                PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later the PendingIntent is made immutable; below that, 0 adds
                    // no flag.
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                })

            val contentIntent = PendingIntent.getActivities(
                appctx,
                notiId,
                launchIntents.toTypedArray(),
                pendingFlags)
            setContentIntent(contentIntent)

            // For a big picture notification
            if (pei.img_url.isNotBlank()) {
                // The image is fetched before posting, so a network download delays the
                // notification. This style replaces the BigTextStyle set above, and
                // bigLargeIcon(null) hides the large icon in the expanded view.
                val bigPicBitmap = createBitmapFromUri(pei.img_url)
                setLargeIcon(bigPicBitmap)
                var bigPictureStyle = NotificationCompat.BigPictureStyle().apply<NotificationCompat.BigPictureStyle> {
                    bigPicture(bigPicBitmap)
                    bigLargeIcon(null as Bitmap?)
                }
                setStyle(bigPictureStyle)
                SSPush.logger.verbose("BigPicturePush Bitmap success")
            }
        }

        // 알림 표시
        notifyPush(nbuilder.build(), notiId, appctx, pei)
    }

    /**
     * Returns false straight away, without writing history, if this process's own history already
     * lists the campaign. Otherwise it counts occurrences across every history the shared-data
     * query emits, appends the id, and saves the trimmed list. Example: with max_show_cnt 2 and
     * two emitted histories each containing the id, showCount reaches 2 and the result is false.
     */
    private suspend fun checkUnderMaxShowCountCondition(pei: SSPushExtInfo): Boolean {
        val HISTORY_KEY = "sspush_history_log"
        val MAX_HISTORY = 20
        val maxCount = if(pei.max_show_cnt > 0) pei.max_show_cnt else Int.MAX_VALUE
        // The incoming id is lowercased and trimmed, while stored entries are only lowercased, so
        // " Abc" matches a stored "abc".
        val campaignId = pei.campaign_id.lowercase().trim()
        val history = mutableListOf<String>()
        val arr = JSONArray(
            SSInterProcessDataProvider.getSharedValue(HISTORY_KEY, "[]")
        )
        Array(arr.length()) { arr.get(it) as String }.map{ it.lowercase() }.forEach {
            if (campaignId == it) {
                return false
            }
            history.add(it)
        }

        var underMaxCount = true
        var showCount = 0
        // supervisorScope waits for the collector. cancel() inside collect cancels only the
        // launched job, which stops the query early without failing this function.
        supervisorScope {
            // 각 프로세스의 표시 기록을 조회해 같은 캠페인의 표시 횟수를 합산한다.
            launch {
                SSInterProcessDataProvider.queryByKeyAsFlow(HISTORY_KEY)
                    .cancellable()
                    .collect { envItem ->
                        SSPush.logger.debug("query ${HISTORY_KEY} result(${envItem.pkgName}): ${envItem.value}")
                        // A malformed history value is skipped, so counts from earlier entries are
                        // kept.
                        runCatching {
                            val arr = JSONArray(envItem.value)
                            Array(arr.length()) { arr.get(it) as String }.map{ it.lowercase() }.forEach {
                                if (it == campaignId) {
                                    showCount++
                                }
                            }
                        }
                        if (showCount >= maxCount) {
                            underMaxCount = false
                            cancel()
                        }
                    }
            }
        }

        // The id is recorded even when the result is false. With 21 entries, index 0 is removed,
        // keeping the 20 most recent entries.
        history.add(campaignId)
        while (history.size > MAX_HISTORY) {
            history.removeAt(0)
        }

        // A failed write is only logged, and the computed result is still returned.
        try {
            SSInterProcessDataProvider.setSharedValue(HISTORY_KEY, JSONArray(history).toString())
        }
        catch (e: Exception) {
            SSPush.logger.error("", e)
        }

        return underMaxCount
    }

    private suspend fun notifyPush(notiBuild: Notification, notiId: Int, appctx: Context, pei: SSPushExtInfo) {
        withContext(Dispatchers.Main) {
            // 설정에서 허용한 경우가 아니면 포그라운드에서는 알림을 띄우지 않는다.
            if (SSPush.config.showPushOnForeground || !SSActivityLifeCycle.isOnForeground()) {
                val nm = ContextCompat.getSystemService(
                    appctx,
                    NotificationManager::class.java
                )
                // If no NotificationManager is available, nothing is posted and neither the badge
                // nor the wake lock is touched.
                nm?.let {
                    it.notify(notiId, notiBuild)
                    setBadge(pei)
                    wakeOnDevice()
                }
            }
        }
    }

    /**
     * Badges are set directly only below Android O and only for a positive count.
     */
    internal fun setBadge(pei: SSPushExtInfo) {
        // Android O 미만에서만 직접 배지 숫자를 설정한다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && pei.badge_cnt > 0) {
            SSPush.setBadgeCount(pei.badge_cnt)
        }
    }

    @RequiresPermission(android.Manifest.permission.WAKE_LOCK)
    internal suspend fun wakeOnDevice() {
        withContext(Dispatchers.Main) {
            // Without a PowerManager the wake step is skipped silently.
            val pm = ContextCompat.getSystemService(SSShared.appctx, PowerManager::class.java) ?: return@withContext
            @Suppress("DEPRECATION")
            val wl: PowerManager.WakeLock? = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, SSShared.appctx.packageName + ":sspush")
            try {
                wl?.acquire(30_000)

                delay(5000)
            }
            catch (e: Throwable) {
                SSPush.logger.error("WAKE_LOCK exception", e)
            }
            finally {
                runCatching {
                    wl?.release()
                }
            }
        }
    }

    private suspend fun createBitmapFromUri(uri: String): Bitmap?
    {
        return withContext(Dispatchers.IO) {
            runCatching {
                (
                        if (uri.startsWith("https://"))
                            SSShared.okhttp3Client.newCallGet(uri).awaitSuccessfulOnly().body?.byteStream()
                                ?: throw IOException("Body is empty")
                        else if (uri.startsWith(SSPushExtInfo.ASSET_IMG_URI_PREFIX))
                            SSShared.appctx.assets.open(uri.substringAfter(SSPushExtInfo.ASSET_IMG_URI_PREFIX))
                        else
                            SSShared.appctx.contentResolver.openInputStream(Uri.parse(uri))
                        )
                    .use {
                        // use closes the stream after decoding, including the network body stream.
                        BitmapFactory.decodeStream(it)
                    }
            }
                .onFailure {
                    SSPush.logger.error("", it)
                }
                .getOrNull()
        }
    }
}
