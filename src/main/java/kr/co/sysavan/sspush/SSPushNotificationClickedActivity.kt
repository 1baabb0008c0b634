/*
 * Handles a tap on a push notification: the activity passes its launching or new intent to process
 * and closes at once. process resets the badge, reads the push JSON from the extras, and stores
 * any linked popup prefix with a one-day expiry. It also starts a click-log upload that posts
 * device, locale and campaign data to the push server and only logs failures.
 */
package kr.co.sysavan.sspush

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.newCallPostWithJsonBody

import org.json.JSONObject

class SSPushNotificationClickedActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // finish runs straight after process, so the activity exists only to handle the tap.
        process(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        process(intent)
        finish()
    }

    companion object {
        const val BUNDLE_KEY_SSPUSH_JSON = "sspush_json_bundle"
        const val BUNDLE_KEY_SSPUSH_HANDLED = "sspush_handled"

        /**
         * The badge is reset on every call, even for a null or already handled intent. The handled
         * flag is set on the Intent itself, so passing the same Intent again does nothing further.
         */
        fun process(intent: Intent?) {
            SSPush.logger.verbose("SSPushNotificationClickedActivity.process")
            SSPush.resetBadgeCount()

            intent?.takeIf { !it.getBooleanExtra(BUNDLE_KEY_SSPUSH_HANDLED, false) }
                ?.apply {
                    // Without extras, this returns from process before the flag is set.
                    val data = extras ?: return

                    putExtra(BUNDLE_KEY_SSPUSH_HANDLED, true)
                    val sspushJson = data.getString(BUNDLE_KEY_SSPUSH_JSON, null)
                    val pei = SSPushExtInfo.parse(sspushJson)
                    pei?.let {
                        if (it.linkedPopupEventIdPrefix.isNotBlank()) {
                            SSPush.logger.debug("Set LinkedPopupEventIdPrefix = ${pei.linkedPopupEventIdPrefix}")
                            SSAppProperty.propLinkedPopupEventIdPrefix = pei.linkedPopupEventIdPrefix
                            // The prefix stays valid for 86,400,000 ms, one day, from the tap.
                            SSAppProperty.propLinkedPopupEventExpiredTime = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
                        }
                        // The upload runs on the application scope because the activity finishes
                        // right after process returns.
                        SSShared.applicationScope.launch {
                            sendClickLogToSSPushServer(pei)
                        }
                    }
                }
        }

        private suspend fun sendClickLogToSSPushServer(pei: SSPushExtInfo) {
            // Both ids are required: plan_id forms the URL path and campaign_id goes in the body.
            if (pei.campaign_id.isBlank() || pei.plan_id.isBlank()) {
                return
            }

            runCatching {
                val json = mapOf(
                    "device_lang" to SSLocale.languageWithScript, // ISO 639 Language + ISO 15924 Script code,
                    "msg_lang" to pei.language,
                    "method" to pei.method,
                    "country" to SSLocale.country, // ISO 3166 Alpha-2code
                    "timezone" to SSLocale.timezoneSeconds,
                    "device_id" to SSUDID.getSSUDIDAsync(),
                    "bundle_or_pkg" to SSShared.appctx.packageName,
                    "sdk_ver" to 2,
                    "recved_ts" to pei.sent_time,
                    "clicked_ts" to System.currentTimeMillis()/1000,
                    "campaign_id" to pei.campaign_id,
                ).let {
                    JSONObject(it).toString(1)
                }
                // With plan_id "42", /api/v3/plan/42/click_log/ is appended to sspushApiUrl.
                val call = SSShared.okhttp3Client.newCallPostWithJsonBody(
                    SSPush.config.sspushApiUrl + "/api/v3/plan/${pei.plan_id}/click_log/",
                    json,
                )
                call.awaitSuccessfulOnly()

                SSPush.logger.debug("Sending click log is success.\n$json")
            }.onFailure {
                // Any exception from building the body, fetching the device id or making the call
                // ends here and is only logged.
                SSPush.logger.error("Sending click log is failed", it)
            }
        }
    }
}
