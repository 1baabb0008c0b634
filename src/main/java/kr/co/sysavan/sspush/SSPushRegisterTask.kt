/*
 * Registers this device's push token with the push server by posting a JSON body of device, locale
 * and user attributes. sendToSSPushServer is the entry point: it drops empty tokens, throttles on
 * two stored sync timestamps unless forced or in tester mode, then queues the request on a shared
 * pending actor. The queued job builds the body through getRegisterEndpointBody and toJSONObject,
 * posts it, and records sync times only after the post succeeds. Any exception in the job is
 * logged, and the timestamps stay unchanged.
 */
package kr.co.sysavan.sspush

import android.app.NotificationManager
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers

import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSPendingSingleActor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.newCallPostWithJsonBody
import kr.co.sysavan.sscore.ktx.packageInfo

import org.json.JSONObject

internal object SSPushRegisterTask {

    /**
     * Shared by every sendToSSPushServer call; each launch hands it a delay, a priority and a
     * dispatcher.
     */
    private val pendableExecutor = SSPendingSingleActor(SSShared.applicationScope)


    private data class RegisterEndpointBody(
        val cmsId: String,
        val method: String,
        val language: String,
        val country: String,
        val timezone: Int,
        val token: String,
        val deviceId: String,
        val appVersion: String,
        val deviceModel: String,
        val osVersion: String,
        val packageName: String,
        val sdkVersion: Int,
        val isAdAllowed : Boolean,
        val isTester : Boolean,
        val isPaidUser : Boolean,
        val status : String,
        val pUserId : Long,
        val updateSessionTime: Boolean,
        val rgToken: String,
    ) {
        // Maps the camelCase fields to the server's snake_case keys, for example packageName to
        // bundle_or_pkg and isPaidUser to ss_paid.
        fun toJSONObject(): JSONObject {
            return JSONObject().apply {
                put("cmsid", cmsId)
                put("method", method)
                put("language", language)
                put("country", country)
                put("timezone", timezone)
                put("token", token)
                put("device_id", deviceId)
                put("app_ver", appVersion)
                put("device_model", deviceModel)
                put("os_ver", osVersion)
                put("bundle_or_pkg", packageName)
                put("sdk_ver", sdkVersion)
                put("is_ad_allowed", isAdAllowed)
                put("is_tester", isTester)
                put("ss_paid", isPaidUser)
                put("status", status)
                put("puser_id", pUserId)
                put("update_session_time", updateSessionTime)
                put("rg_token", rgToken)
            }
        }
    }

    private fun isSystemNotificationsEnabled(): Boolean {
        val context = SSShared.appctx
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val defaultChannelId = context.getString(
                R.string.sspush_default_notification_channel_id
            )
            val notiChannel =
                ContextCompat.getSystemService(SSShared.appctx, NotificationManager::class.java)
                    ?.getNotificationChannel(defaultChannelId)
            // Returns false only when the default channel exists and its importance is NONE; a
            // missing channel or a null NotificationManager counts as enabled.
            !(notiChannel != null && notiChannel.importance == NotificationManager.IMPORTANCE_NONE)
        } else {
            // Before Android O there are no channels, so the app-wide notification setting
            // decides.
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Runs inside the queued job, so every value is read when the job executes, not when
     * sendToSSPushServer was called.
     */
    private suspend fun getRegisterEndpointBody(
        method: String,
        token: String,
        updateSessionTime: Boolean,
    ): RegisterEndpointBody {
        val cmsId = SSCore.cmsId
        val language = SSLocale.languageWithScript
        val country = SSLocale.country
        val timezone = SSLocale.timezoneSeconds
        val deviceId = SSUDID.getSSUDIDAsync()
        val appVersion = SSShared.appctx.packageInfo.versionName
        val deviceModel = Build.MODEL
        val osVersion = Build.VERSION.RELEASE.toString()
        val packageName = SSShared.appctx.packageName
        val sdkVersion = 2
        val isAdAllowed = SSPush.isAdAllowed()
        val isTester = SSPush.config.isTester
        val isPaidUser = SSPush.isPaidUser()
        // Disabled notifications do not stop registration; they are reported to the server through
        // this status value.
        val status = if (isSystemNotificationsEnabled()) "ok" else "perm_not_granted"
        // Defaults of 0L and an empty token are sent when nothing has been stored yet.
        val pUserId = SSPushPref.pinkfongUserId.get(0L)
        val rgToken = SSPushPref.membershipRgToken.get("")

        return RegisterEndpointBody(
            cmsId, method, language, country, timezone, token, deviceId, appVersion,
            deviceModel, osVersion, packageName, sdkVersion, isAdAllowed, isTester, isPaidUser, status, pUserId,
            updateSessionTime,
            rgToken,
        )
    }

    fun sendToSSPushServer(
        method: String, deviceToken: String, updateSessionTime: Boolean, force: Boolean
    ) {
        if (deviceToken.isEmpty()) {
            SSPush.logger.warning("sendToSSPushServer : deviceToken or appid is empty")
            return
        }

        val lastSyncTime = SSPushPref.lastSyncTime.get(0L)
        val lastFullSyncTime = SSPushPref.lastFullSyncTime.get(0L)
        // Unless forced or a tester, skip when already synced within the last hour
        if (SSPush.config.isTester.not() && force.not()) {
            val now = System.currentTimeMillis()
            val duration1H = TimeUnit.HOURS.toMillis(1)
            // A normal call checks against the newer of the two times. With lastSyncTime at 10:00,
            // lastFullSyncTime at 09:30 and now at 10:40, the gap is 40 min, so the call is
            // skipped.
            if (
                updateSessionTime.not() &&
                (now - lastSyncTime.coerceAtLeast(lastFullSyncTime) < duration1H)
            ) {
                return
            } else if (
                updateSessionTime &&
                (now - lastFullSyncTime < duration1H)
            ) {
                return
            }
        }

        // Work waits 500 ms on the IO dispatcher. Session-time updates get priority 1 and plain
        // syncs get 0.
        pendableExecutor.launch(
            timeMillis = 500L,
            priority = if (updateSessionTime) 1 else 0,
            context = Dispatchers.IO
        ) {
            try {
                val cmsId = SSCore.cmsId
                // A blank cmsId ends the job without updating either timestamp, so the next call
                // is not throttled.
                if (cmsId.isBlank()) {
                    return@launch
                } else {
                    val body = getRegisterEndpointBody(method, deviceToken, updateSessionTime)
                    // The one-space-indented string is used for both the verbose log and the
                    // request body.
                    val bodyStr = body.toJSONObject().toString(1)
                    SSPush.logger.verbose("registerEndpointBody\n$bodyStr")
                    val client = SSShared.okhttp3Client
                    val baseUrl = SSPush.config.sspushApiUrl
                    val call = client.newCallPostWithJsonBody(
                        "$baseUrl/api/v3/endpoint/",
                        bodyStr
                    )
                    // If this throws, control goes to the catch below, which skips the timestamp
                    // updates.
                    call.awaitSuccessfulOnly()
                    SSPush.logger.debug("sendToSSPushServer request success. updateSessionTime:$updateSessionTime")
                }

                // lastSyncTime
                SSPushPref.lastSyncTime.set(System.currentTimeMillis())
                // lastSyncTime marks every successful post, but lastFullSyncTime marks only
                // session-time posts, which is what the throttle above relies on.
                if (updateSessionTime) {
                    SSPushPref.lastFullSyncTime.set(System.currentTimeMillis())
                }
            } catch (e: Throwable) {
                SSPush.logger.error("sendToSSPushServer request failed. ${e.toString()}")
            }
        }
    }

}
