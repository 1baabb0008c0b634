/*
 * Defines an event popup parsed from server JSON and decides whether it may be shown. parse
 * filters by timezone, language and country and returns null on a mismatch or a malformed entry.
 * isAvailable then checks, in order: an installed-app scheme, paid status, the date window, the
 * kids-mode first-launch delay, and the stored exposure record. isAvailable may overwrite url with
 * the condition scheme, so call it before getUrlWithUTM or opening url. The dialog part is either
 * a text alert or an image with two tap areas.
 */
package kr.co.sysavan.sspatcher.vo

import android.graphics.Rect
import android.net.Uri
import androidx.core.net.toUri
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSStatistics
import kr.co.sysavan.sscore.ktx.isLaunchable
import kr.co.sysavan.sscore.ktx.isMyUrlScheme
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.vo.PatcherEvent.EventDialog.Type.Alert
import kr.co.sysavan.sspatcher.vo.PatcherEvent.EventDialog.Type.Image
import kr.co.sysavan.sspatcher.vo.PatcherEvent.ExposeType.Period
import kr.co.sysavan.sspatcher.vo.PatcherEvent.ExposeType.Times
import kr.co.sysavan.sspatcher.vo.PatcherEvent.ExposeType.UntilOk
import org.json.JSONObject

/**
 * startDate and endDate are compared as numbers in the 14-digit year-month-day-hour-minute-second
 * form that getYYYYMMDDhhmmss builds. url is mutable only so that isAvailable can redirect it to
 * an installed app.
 */
data class PatcherEvent(
    val eventId: String = "",
    val startDate: String = "",
    val endDate: String = "",
    var url: String = "",
    val exposeValue: Long = 0,
    val urlInApp: Boolean = false,
    val exposeType: ExposeType = Times,
    val dialog: EventDialog,
    /**
     * 이벤트 실행 조건 : 설치된 앱
     */
    val conditionCheckScheme: String = "",
    /**
     * 이벤트 실행 조건 : 설치 상태(installed, not, both)
     */
    val conditionCheckSchemeInstalled: String = "",
    /**
     * 이벤트 실행 조건 : 유료/무료 여부(paid, free, both)
     */
    val conditionPaid: String = "",
    /**
     * 설치된 앱을 실행할 것인지 여부
     */
    val conditionRunInstalledApp: Boolean = true,
    internal val isLinkedEvent: Boolean = false,
) {

    /**
     * Times limits how often the popup shows, Period sets a minimum gap in hours between showings,
     * and UntilOk shows it until an OK click is recorded; exposeValue is read only by the first
     * two.
     */
    enum class ExposeType {
        Times,
        Period,
        UntilOk,
    }

    /**
     * Alert dialogs fill only the text fields and Image dialogs fill only the image fields, so the
     * unused group keeps its defaults.
     */
    data class EventDialog(
        val type: Type,
        val title: String = "",
        val message: String = "",
        val okBtn: String = "",
        val closeBtn: String = "",

        val imageDownloadElement: DownloadElement? = null,
        val imageOk: Rect? = null,
        val imageClose: Rect? = null,
    ) {

        enum class Type {
            Alert,
            Image,
        }

        companion object {
            fun newAlert(title: String, message: String, okBtn: String, closeBtn: String): EventDialog {
                return EventDialog(Alert, title, message, okBtn, closeBtn)
            }

            fun newImage(imageDownloadElement: DownloadElement?, imageOk: Rect?, imageClose: Rect?): EventDialog {
                return EventDialog(Image, imageDownloadElement = imageDownloadElement, imageOk = imageOk, imageClose = imageClose)
            }

            /**
             * The type string is case-insensitive, and any value other than "image" is parsed as
             * an alert. A missing required key throws JSONException, which PatcherEvent.parse
             * turns into null.
             */
            fun parse(joDialog: JSONObject): EventDialog {
                return when (joDialog.getString("type").lowercase()) {
                    "image" -> {
                        val joImage = joDialog.getJSONObject("image")
                        val imageDownloadElement = DownloadElement.parse(joImage).convToCacheDirs()
                        // Rect arrays hold x, y, width and height, and are converted to left, top,
                        // right and bottom; for example [10, 20, 100, 50] becomes Rect(10, 20,
                        // 110, 70). Each element must be a JSON integer, and an absent key gives
                        // null.
                        val imageOk = ((joDialog.optJSONArray("ok_rect")?.let {
                            (0 until it.length()).map { idx ->
                                it[idx] as Int
                            }.toIntArray()
                        })?.let {
                            Rect(it[0], it[1], it[0] + it[2], it[1] + it[3])
                        })
                        val imageClose = ((joDialog.optJSONArray("close_rect")?.let {
                            (0 until it.length()).map { idx ->
                                it[idx] as Int
                            }.toIntArray()
                        })?.let {
                            Rect(it[0], it[1], it[0] + it[2], it[1] + it[3])
                        })
                        newImage(imageDownloadElement, imageOk ,imageClose)
                    }
                    else -> {
                        val title = joDialog.getString("title")
                        val message = joDialog.getString("message")
                        // Only the OK label is optional; title, message and the close label are
                        // required.
                        val okBtn = joDialog.optString("ok_btn", "")
                        val closeBtn = joDialog.getString("close_btn")
                        newAlert(title, message, okBtn, closeBtn)
                    }
                }
            }
        }
    }

    /**
     * Calendar months start at zero, hence the +1. Locale.ROOT keeps the digits ASCII so the
     * result parses with toLong.
     */
    private fun getYYYYMMDDhhmmss(c: Calendar): String {
        return String.format(
            Locale.ROOT,
            "%04d%02d%02d%02d%02d%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND]
        )
    }

    /**
     * Each failed check returns false at once. forceExpose bypasses only the kids-mode delay and
     * the exposure-record rules; the scheme, paid and date conditions still apply.
     */
    fun isAvailable(currentTimeInMillis: Long, forceExpose: Boolean): Boolean {
        // 특정 URI 설치 상태 확인
        if (conditionCheckScheme.isNotEmpty()) {
            try {
                val linkUri = conditionCheckScheme.toUri()
                val isInstalled = linkUri.isLaunchable()
                SSPatcher.logger.debug("CheckUrlScheme : $conditionCheckScheme -> ${if (isInstalled) "installed" else "not exist"}")
                // "both" skips the installed check. "installed" requires the app to be present,
                // and any other value, including the parse default "not", requires it to be
                // absent.
                if (!"both".equals(conditionCheckSchemeInstalled, true)) {
                    if ("installed".equals(conditionCheckSchemeInstalled, true) != isInstalled) {
                        return false
                    }
                }
                // The new url persists on this instance, so later showings and getUrlWithUTM use
                // the scheme.
                if (isInstalled && conditionRunInstalledApp) {
                    this.url = conditionCheckScheme
                }
            } catch (e: Exception) {
                // On an exception the scheme condition is treated as passed and the later checks
                // still run.
                SSPatcher.logger.error("CheckUrlScheme Exception", e)
            }
        }
        // 유료/무료 사용자 체크
        if (conditionPaid.isNotEmpty()) {
            if (!conditionPaid.equals("both", true)) {
                // "paid" admits only paid users, and any other value except "both" admits only
                // free users.
                if (conditionPaid.equals("paid", true) != SSAppProperty.propPaidUser) {
                    return false
                }
            }
        }

        // 시간
        val cNow = Calendar.getInstance()
        val nowDate = getYYYYMMDDhhmmss(cNow).toLong()
        // Both ends are inclusive and use device local time, because Calendar.getInstance uses the
        // default timezone.
        if (!(startDate.toLong() <= nowDate && nowDate <= endDate.toLong())) return false

        if (forceExpose) return true

        // This delay uses the system clock rather than currentTimeInMillis.
        if (SSCore.isKidsForFamilyMode) {
            // 강제로 이벤트를 띄우는게 아니라면, 첫실행 6시간 이내에는 마이루틴이 아닌 이벤트 URL들을 띄우지 않도록 한다.
            val launchedTimePassedMs = System.currentTimeMillis() - SSStatistics.firstLaunchTimeInMillis
            // An empty url counts as a MyRoutine URL, so an event without a link is never held
            // back by the six-hour delay.
            val isMyRoutineUrl = url.takeIf { it.isNotEmpty() }?.toUri()?.isMyUrlScheme() ?: true
            if (!isMyRoutineUrl && launchedTimePassedMs < TimeUnit.HOURS.toMillis(6)) {
                return false
            }
        }

        // 보여진 적이 있는 이벤트인가?
        val record = runBlocking(Dispatchers.IO) {
            PatcherDatabase.getInstance().eventPopupRecordDao().get(eventId)
        }
        // 보여진 적이 없으면 보여져야 함
        if (record == null) {
            return true
        }

        // 한번 노출된 이벤트는 60분 내에는 다시 노출하지 않음
        val suppressEnabledMillis = record.lastExposedTime + TimeUnit.MINUTES.toMillis(60)
        // The 60-minute window applies to every expose type; a record last shown at time T blocks
        // the event while the current time is at most T plus 3,600,000 ms.
        if (suppressEnabledMillis >= currentTimeInMillis) return false

        // 노출방식에 따른 판단
        when (exposeType) {
            Times -> {
                // The event is allowed while exposedCount is at most exposeValue; for example,
                // with a value of 3 it is blocked once the count reaches 4.
                if (record.exposedCount > exposeValue) return false
            }
            Period -> {
                // exposeValue counts hours; a value of 24 requires strictly more than 86,400,000
                // ms since the last showing.
                val hours = TimeUnit.HOURS.toMillis(exposeValue)
                if (currentTimeInMillis <= (record.lastExposedTime + hours)) return false
            }
            UntilOk -> {
                if (record.okClickCount != 0L) return false
            }
        }

        return true
    }

    /**
     * 외부URL인 경우 UTM(referrer) 포함한 외부URL을 얻음
     */
    fun getUrlWithUTM(): String {
        // A referrer is added only to Play Store market or web links that do not already contain
        // "referrer="; every other url is returned unchanged.
        return listOf(
            "market://details?id=",
            "https://play.google.com",
        ).run {
            if (!url.contains("referrer=") && any { letters -> url.startsWith(letters) }) {
                val utm = SSMarket.UTMParams().apply {
                    utmSource = SSMarket.UTMParams.getUtmSourceFromPackageName()
                    utmMedium = "evtpopup"
                    utmCampaign = eventId
                }
                val marketUri = url.toUri()
                // The UTM pairs are built on an empty Uri, so its encoded query is just those
                // pairs. appendQueryParameter encodes that query again so it travels as the single
                // referrer value.
                val referrerUri = marketUri.buildUpon().appendQueryParameter("referrer", utm.uriAddedReferrer(Uri.EMPTY).encodedQuery).build()
                referrerUri.toString()
            } else {
                url
            }
        }
    }

    companion object {
        /**
         * The locale filters run first, and an absent filter array or condition object counts as a
         * match.
         */
        fun parse(jRoot: JSONObject): PatcherEvent? {
            val curLanguage = SSLocale.language.lowercase()
            val curCountry = SSLocale.country.uppercase()
            // 타임존 체크
            val jsonMatchTimezone = jRoot.optJSONArray("timezone")
            var isMatchedTimezone = true
            if (null != jsonMatchTimezone) {
                // Elements are cast to Int, so the timezone array must hold integer values to
                // compare with SSLocale.timezoneSeconds.
                val timezones = (0 until jsonMatchTimezone.length()).map{
                    jsonMatchTimezone[it] as Int
                }.toTypedArray()
                // 매칭되는 타임존 존재 여부
                isMatchedTimezone = timezones.contains(SSLocale.timezoneSeconds)
            }
            // 언어 체크
            val jsonMatchingLanguage = jRoot.optJSONArray("language")
            var isMatchedLanguage = true
            if (null != jsonMatchingLanguage) {
                val languages = (0 until jsonMatchingLanguage.length()).map{
                    (jsonMatchingLanguage[it] as String).lowercase()
                }.toTypedArray()
                // Both sides are lowercased, so language matching ignores case.
                isMatchedLanguage = languages.contains(curLanguage)
            }
            // 국가 체크 (금지/허용)
            var isMatchedCountry = true
            val jsonCondition = jRoot.optJSONObject("condition")
            if (null != jsonCondition) {
                val restrictedCountries = (jsonCondition.optJSONArray("restricted_country")?.let {
                    (0 until it.length()).map { idx ->
                        (it[idx] as String).uppercase()
                    }
                })
                val allowedCountries = (jsonCondition.optJSONArray("allowed_country")?.let {
                    (0 until it.length()).map { idx ->
                        (it[idx] as String).uppercase()
                    }
                })
                // 허용 리스트가 있으면 해당 리스트에 있어야 매칭 (없으면 매치되는것으로 판단)
                val containsAllowed = allowedCountries?.contains(curCountry) ?: true
                // 제한 리스트가 있으면 해당 리스트에 없어야 매칭 (없으면 매치되는것으로 판단)
                val containsRestricted = restrictedCountries?.contains(curCountry) ?: false

                // Restriction wins over allowance: with allowed [KR, US], a JP device fails, and a
                // KR device that is also listed as restricted fails.
                isMatchedCountry = (!containsRestricted && containsAllowed)
            }

            if (isMatchedTimezone && isMatchedLanguage && isMatchedCountry) {
                // These defaults differ from the constructor's: installed falls back to "not" and
                // run_installed_app falls back to false, while paid falls back to "both".
                val strCheckScheme = jRoot.optJSONObject("condition")?.optString("check_scheme", "") ?: ""
                val strCheckSchemeInstalled = jRoot.optJSONObject("condition")?.optString("installed", "not") ?: "not"
                val conditionRunInstalledApp: Boolean = jRoot.optJSONObject("condition")?.optBoolean("run_installed_app", false) ?: false
                val strPaidUser = jRoot.optJSONObject("condition")?.optString("paid", "both") ?: "both"

                val jExpose = jRoot.getJSONObject("expose")
                // A missing or unknown expose type falls back to UntilOk.
                val exposeType: ExposeType = when (jExpose.optString("type").lowercase()) {
                    "times" -> Times
                    "period" -> Period
                    "until_ok" -> UntilOk
                    else -> UntilOk
                }
                val exposeValue = jExpose.optLong("value", 0)

                // A missing event_id, start_date, end_date or dialog, or a dialog that fails to
                // parse, yields null instead of throwing.
                return runCatching {
                    PatcherEvent(
                        eventId = jRoot.getString("event_id"),
                        startDate = jRoot.getString("start_date"),
                        endDate = jRoot.getString("end_date"),
                        url = jRoot.optString("url", ""),
                        urlInApp = jRoot.optBoolean("url_in_app", false),
                        dialog = EventDialog.parse(jRoot.getJSONObject("dialog")),
                        exposeValue = exposeValue,
                        exposeType = exposeType,
                        conditionCheckScheme = strCheckScheme,
                        conditionCheckSchemeInstalled = strCheckSchemeInstalled,
                        conditionPaid = strPaidUser,
                        conditionRunInstalledApp = conditionRunInstalledApp,
                    )

                }.getOrNull()
            }
            // Reached only when a timezone, language or country filter does not match.
            return null
        }
    }
}
