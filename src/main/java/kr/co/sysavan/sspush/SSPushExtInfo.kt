/*
 * Holds the extra data carried by a push message and converts it to and from JSON. toJSONObject
 * and parse use the same snake_case keys, so they must change together; linkedPopupEventIdPrefix
 * is the only property whose key differs from its Kotlin name. parse tolerates bad input and falls
 * back to defaults for absent keys.
 */
package kr.co.sysavan.sspush

import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.appLabel
import kr.co.sysavan.sscore.ktx.put

import org.json.JSONObject

/**
 * Omitting title reads SSShared.appctx when the object is built, so that default needs the shared
 * context set first.
 */
data class SSPushExtInfo(
    val badge_cnt: Int = 0,
    val img_url: String = "",
    val title: String = SSShared.appctx.appLabel,
    val msg: String = "",
    val campaign_id: String = "",
    val plan_id: String = "",
    val sent_time: Long = 0,
    val language: String = "",
    val method: String = "",
    val max_show_cnt: Int = 0,
    val linkedPopupEventIdPrefix: String = "",
) {
    fun toJSONObject(): JSONObject {
        return JSONObject().put(
            "badge_cnt" to badge_cnt,
            "img_url" to img_url,
            "title" to title,
            "msg" to msg,
            "campaign_id" to campaign_id,
            "plan_id" to plan_id,
            "sent_time" to sent_time,
            "language" to language,
            "method" to method,
            "max_show_cnt" to max_show_cnt,
            "linked_popup_event_id_prefix" to linkedPopupEventIdPrefix,
        )
    }

    companion object {
        const val ASSET_IMG_URI_PREFIX = "file:///android_asset/"
        const val PAYLOAD_KEY_SSPUSH_JSON = "sspush_json"

        /**
         * Returns null for a null argument, because the let is skipped, and for text that is not a
         * JSON object, because runCatching turns the exception into null.
         */
        fun parse(sspushJson: String?): SSPushExtInfo? {
            return runCatching {
                sspushJson?.let { s ->
                    val jo = JSONObject(s)

                    val badge_cnt = jo.optInt("badge_cnt", 0)
                    val img_url = jo.optString("img_url")
                    // Unlike the constructor default, a missing title becomes an empty string, not
                    // the app label.
                    val title = jo.optString("title")
                    val msg = jo.optString("msg", "")
                    val campaign_id = jo.optString("campaign_id", "")
                    val plan_id = jo.optString("plan_id", "")
                    // sent_time is in epoch seconds, so a missing value becomes the parse time,
                    // e.g. 1700000000123 ms becomes 1700000000.
                    val sent_time = jo.optLong("sent_time", System.currentTimeMillis()/1000)
                    val language = jo.optString("language", "")
                    val method = jo.optString("method", "")
                    val max_show_cnt = jo.optInt("max_show_cnt", 0)
                    val linkedPopupEventIdPrefix = jo.optString("linked_popup_event_id_prefix", "")

                    SSPushExtInfo(
                        badge_cnt,
                        img_url,
                        title,
                        msg,
                        campaign_id,
                        plan_id,
                        sent_time,
                        language,
                        method,
                        max_show_cnt,
                        linkedPopupEventIdPrefix,
                    )
                }
            }.getOrElse { null }
        }
    }
}
