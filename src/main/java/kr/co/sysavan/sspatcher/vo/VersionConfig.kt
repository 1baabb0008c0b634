/*
 * Turns a JSON update configuration into a VersionConfig that holds the download-list element, the
 * app_info version, force flag and notice, and the event list. The string overload wraps the
 * JSONObject overload so that any failure becomes null. needAppUpdate compares the stored version
 * with the installed one.
 */
package kr.co.sysavan.sspatcher.vo

import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.getAppVersionAsDouble
import kr.co.sysavan.sspatcher.SSPatcher
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 앱 업데이트 및 다운로드 설정 정보.
 */
data class VersionConfig(

    val listDataConfig: DownloadElement? = null,

    val appInfoVer: Double = -1.0,
    val appInfoForceUpdate: Boolean = false,
    val appInfoNotice: String = "",

    /**
     * 패쳐 이벤트 설정 리스트
     */
    val eventList: List<PatcherEvent> = emptyList(),
) {
    /**
     * True when the installed version, read with 0.0 as the fallback, is below appInfoVer minus a
     * tiny margin. For example, installed 1.2 against 1.3 gives true, and the default -1.0 gives
     * false for any non-negative installed version.
     */
    fun needAppUpdate(): Boolean {
        // 부동소수점 오차를 감안하여 비교
        return SSShared.appctx.getAppVersionAsDouble(0.0) < appInfoVer - 1.4e-40
    }

    companion object {
        /**
         * Malformed text, or any exception thrown while parsing, yields null instead of
         * propagating.
         */
        fun parse(txt: String): VersionConfig? {
            return kotlin.runCatching {
                parse(JSONObject(txt))
            }.getOrNull()
        }

        fun parse(jo: JSONObject): VersionConfig? {
            // If the listdata or app_info object is missing, a JSONException is thrown, logged and
            // turned into null; the other keys fall back to defaults.
            try {
                // listData
                val listDataConfig: DownloadElement? = DownloadElement.parse(jo.getJSONObject("listdata"))

                // 업데이트 관련 app_info 정보
                val appInfo = jo.getJSONObject("app_info")
                // Only the integer 1 sets the force flag; an absent key or any other value means
                // false.
                val appInfoForceUpdate: Boolean = (appInfo.optInt("force_update", 0) == 1)
                val appInfoVer = appInfo.optDouble("version", -1.0)
                val appInfoNotice = appInfo.optString("notice", "")

                val ev: JSONArray? = jo.optJSONArray("event")
                // A missing event array gives an empty list, and events that PatcherEvent.parse
                // rejects are dropped.
                val eventList: List<PatcherEvent>? = ev?.let { arr ->
                    Array(arr.length()) { arr.get(it) as JSONObject }
                }?.mapNotNull(PatcherEvent::parse)

                // VersionConfig vo 생성
                return VersionConfig(
                    listDataConfig,
                    appInfoVer,
                    appInfoForceUpdate,
                    appInfoNotice,
                    eventList ?: arrayListOf()
                )
            } catch (e: JSONException) {
                SSPatcher.logger.error("", e)
                return null
            }
        }
    }
}
