/*
 * Records analytics events as JSON rows in a local database and uploads them in batches to an HTTP
 * endpoint, removing each batch once it has been posted. Configuration comes either from a manual
 * initialize() call or from manifest meta-data read by the AndroidX Startup initializer, and
 * initializeOnce lets the shared setup run a single time. Most logEvent overloads go through
 * rawLogEvent, which stores the row on the IO scope and then schedules a delayed upload through
 * pendingLauncher. TTS events instead insert and upload synchronously on the calling thread.
 */
package kr.co.sysavan.ssweblog

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.edit
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer

import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.DeprecationLevel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSInitializeFlag
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSPendingSingleActor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTimeLapseChecker
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.ktx.putOpt
import kr.co.sysavan.ssweblog.db.WebLogDatabase
import kr.co.sysavan.ssweblog.db.WebLogEventDao
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SSWebLog {

    internal val logger: SSLogger = SSLogger.getLogger {  }

    private val initializeFlag = SSInitializeFlag()

    @JvmStatic
    @Deprecated( message = "레거시 자바 지원" )
    fun inst() = SSWebLog

    /**
     * Replaced by the apiUrl argument of initialize(), or by the ssweblog.api_url meta-data when
     * auto-initializing.
     */
    private var apiUrl = "https://logs.example/app-logs"
    internal var autoLogNRUEnabled = true
    internal var autoLogStartAppEnabled = true
    internal var autoLogTTSEnabled = true

    private val appVersion by lazy {
        SSShared.appctx.packageInfo.versionName
    }

    /**
     * The lazy initializer blocks whichever thread first touches db until the database instance is
     * built on the IO dispatcher.
     */
    internal val db: WebLogEventDao by lazy {
        // IO 스레드에서 DB 인스턴스 생성
        runBlocking(Dispatchers.IO) {
            return@runBlocking WebLogDatabase.getInstance().webLogEventDao()
        }
    }

    internal val prefs by lazy {
        SSShared.appctx.getSharedPreferences("ssweblog", Context.MODE_PRIVATE)
    }

    /**
     * The SupervisorJob keeps one failed insert or upload from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob()  + Dispatchers.IO)

    private val pendingLauncher = SSPendingSingleActor(scope)
    private val timeLapseLogStartApp = SSTimeLapseChecker()

    /**
     * Auto-initialization is on unless the manifest sets the flag to false; a missing metaData
     * bundle or key yields true.
     */
    private fun isAutoInitialize(ctx: Context) = ctx.run {
        packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData?.getBoolean("ssweblog.auto_initialize", true)
                ?: true
    }

    fun initialize(
            context: Context,
            apiUrl: String,
            autoLogNRUEnabled: Boolean = true,
            autoLogStartAppEnabled: Boolean = true,
            autoLogTTSEnabled: Boolean = true
    ) {
        // Manual setup is allowed only when auto-initialization is disabled; otherwise check
        // throws IllegalStateException. The fields below are written before initializeOnce, so a
        // repeated call still overwrites them even though initializeCommon runs only once.
        check(!isAutoInitialize(context)) {
            "If you want to intialize manually, set \n<meta-data\n            android:name=\"ssweblog.auto_initialize\"\n            android:value=\"false\" />" }

        SSWebLog.apiUrl = apiUrl
        SSWebLog.autoLogNRUEnabled = autoLogNRUEnabled
        SSWebLog.autoLogStartAppEnabled = autoLogStartAppEnabled
        SSWebLog.autoLogTTSEnabled = autoLogTTSEnabled
        
        initializeFlag.initializeOnce {
            initializeCommon()
        }
    }

    internal fun initializeByStartupInitializer() {

        if(SSWebLog.isAutoInitialize(SSShared.appctx).not())
            return

        initializeFlag.initializeOnce {
            // Each meta-data lookup falls back to the field's current value, so absent keys keep
            // the defaults declared above.
            apiUrl = SSShared.appMetaData.getString("ssweblog.api_url", apiUrl)
            autoLogNRUEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_nru_enabled", autoLogNRUEnabled)
            autoLogStartAppEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_start_app_enabled", autoLogStartAppEnabled)
            autoLogTTSEnabled = SSShared.appMetaData.getBoolean("ssweblog.auto_log_tts_enabled", autoLogTTSEnabled)

            SSWebLog.initializeCommon()
        }
    }

    internal fun initializeCommon() {

        logger.info("SSWebLog initialized.\n" +
                "apiUrl : $apiUrl \n" +
                "autoLogNRUEnabled : $autoLogNRUEnabled \n" +
                "autoLogStartAppEnabled : $autoLogStartAppEnabled \n" +
                "autoLogTTSEnabled : $autoLogTTSEnabled")

        // Lifecycle observers must be added on the main thread, which holds when this runs from
        // the Startup initializer.
        ProcessLifecycleOwner.get().lifecycle.addObserver(AutoLogManager)
    }

    fun logNRU() {

        // The sent_ubid preference makes the ubid event fire once per app data. It is set right
        // after the event is queued rather than after upload, and the stored row is retried by
        // later sends.
        if(prefs.getBoolean("sent_ubid", false)) {

        } else {

            logEvent("ubid")
            prefs.edit {
                putBoolean("sent_ubid", true)
            }
        }
    }

    fun logStartApp(
            isPaidUser: Boolean = SSAppProperty.propPaidUser
    ) {
        // Calls that arrive before the checker reports 600 elapsed are dropped. After logging,
        // resetByNow starts a new interval.
        if(timeLapseLogStartApp.isElapsed(600f)) {

            logEvent(
                    "start_app",
                    "pu" to (if(isPaidUser) "y" else "n")
            )

            timeLapseLogStartApp.resetByNow()
        }
    }

    /**
     *
     * 자동으로 보내는 것을 사용하지 않을 경우 기록하는 용도
     *
     */
    fun logTTS(seconds: Long, eventTimeString: String? = null) {
        // Kotlin assert is checked only when JVM assertions are enabled, so without them this logs
        // even while auto TTS logging is on.
        assert(!autoLogTTSEnabled) { "available when autoLogTTSEnabled = false" }
        _logTTS(seconds, eventTimeString)
    }
    
    internal fun _logTTS(seconds: Long, eventTimeString: String? = null) {

        // 24시간 이상인 경우 무시하도록 처리

        if(seconds < TimeUnit.HOURS.toSeconds(24)) { // 24시간 미만
            logger.info("logTTS: $seconds" + "s")
            // async = false makes the caller block through the insert and a full upload attempt,
            // and printLog = false skips the debug line.
            rawLogEvent(
                    "tts",
                    eventTimeString ?: eventTimeStringNow,
                    printLog = false,
                    params = mapOf(
                            "stime" to seconds
                    ),
                    async = false
            )
        } else if (seconds >= TimeUnit.HOURS.toSeconds(24)) {
            logger.warning("ignored logTTS. time is too large. " + "$seconds" + "s")
        }
    }

    @Deprecated("자동으로 보내므로 삭제해도 됩니다.", level = DeprecationLevel.ERROR)
    fun sendUBID() {
        logNRU()
    }

    /**
     * The event and time keys are put first, so a param with the same key replaces them. Per
     * org.json, a null param value removes that key rather than storing null.
     */
    private fun rawLogEvent(
        event: String,
        eventTimeString: String = eventTimeStringNow,
        printLog: Boolean = true,
        params: Map<String, Any?>,
        async:Boolean = true,
    ) {

        try {
            val json = JSONObject()
            json.put("event", event)
            json.put("time", eventTimeString)

            params.forEach {
                json.put(it.key, it.value)
            }

            if(printLog) {
                logger.debug("logEvent: [${event}] ${params.entries.joinToString(" , ") { "${it.key}=${it.value}" }}")
            }

            // The async path returns at once and batches uploads behind a delay, while the sync
            // path runs the send loop on the current thread.
            if(async) {
                scope.launch {
                    db.insert(WebLogEvent(eventJson = json.toString()))
                    reserveSendLogsToServer()
                }
            } else {
                runBlocking {
                    db.insert(WebLogEvent(eventJson = json.toString()))
                    sendLogsToServer()
                }
            }
        } catch (e: JSONException) {
            logger.debug("invalid json : event_id($event)")
        }
    }

    /**
     * Any throwable from the builder block is caught and logged, so a faulty block drops the event
     * instead of crashing the caller.
     */
    fun logEvent(event: String, paramsBlock: MutableMap<String, Any>.() -> Unit) {
        try {

            val params = LinkedHashMap<String, Any>()
            paramsBlock(params)
            logEvent(event, params)

        } catch (t: Throwable) {
            logger.error("logEvent($event) { } threw exception.", t)
        }
    }

    fun logEvent(
        event: String,
        params: Map<String, Any?>
    ){
        rawLogEvent(event, params = params)
    }

    fun logEvent(event: String) {
        rawLogEvent(event, params = emptyMap())
    }

    fun logEvent(event: String, vararg params: Pair<String, Any?>) {
        rawLogEvent(event, params = params.toMap())
    }

    fun logEvent(event: String, key1: String, value1: Any?) {
        logEvent(event, key1 to value1)
    }

    @Deprecated("use logEvent()")
    fun addEventLog(evt: String) {
        logEvent(evt)
    }

    @Deprecated("logEvent()")
    fun addEventLog(evt: String, key1: String, value1: Any?) {
        logEvent(evt, key1 to value1)
    }

    @Deprecated("logEvent()")
    fun addEventLog(evt: String, key1: String, value1: Any?, key2: String, value2: Any?) {
        logEvent(evt, key1 to value1, key2 to value2)
    }

    /**
     * Drains the table while the network is up, reading at most 20 rows per pass. On a failed POST
     * the loop stops and leaves the rows for the next attempt. After a success, removal is keyed
     * on the id of the batch's last row.
     */
    internal suspend fun sendLogsToServer() {

        if (SSNetworkState.isNetworkConnected().not()) {
            return
        }

        while (true) {
            val logs = db.getAll(20)
            if(logs.isEmpty())
                break

            val logsArr = JSONArray()
            logs.forEach {

                // A row whose stored text no longer parses is skipped here, but it is still
                // removed with the rest of the batch below.
                kotlin.runCatching {
                    val logObj = JSONObject(it.eventJson)
                    logsArr.apply {
                        put(logObj)
                    }
                }
            }

            val body = JSONObject().putOpt(
                    "id" to SSUDID.getSSUDIDAsync(),
                    "cms_id" to SSCore.cmsId,
                    "app_id" to SSCore.storeAppId,
                    "lang" to SSLocale.language,
                    "timezone" to SSLocale.timezoneSeconds.toString(),
                    "os" to "android",
                    "device" to Build.DEVICE,
                    "model" to Build.MODEL,
                    "os_ver" to Build.VERSION.RELEASE.toString(),
                    "app_ver" to appVersion,
                    "country" to SSLocale.country.lowercase(),
                    "variant" to SSCore.ssVariant,
                    "log" to logsArr
            )

            //1.서버에 전송
            try {
                // If every row in the batch failed to parse, no request is made and execution goes
                // straight to deletion, which clears those rows.
                if(logsArr.length() > 0) {

                    val req = Request.Builder()
                            .url(apiUrl)
                            .post(
                                    FormBody.Builder()
                                            .add("data", body.toString())
                                            .build()
                            ).build()

                    SSShared.okhttp3Client.newCall(req).awaitSuccessfulOnly()

                    logger.debug("Sending logs was completed. " + "event count:" + logsArr.length())

                    // Every element was added as a JSONObject above, so the cast holds when
                    // dumping each sent event at verbose level.
                    Array(logsArr.length()) { logsArr.get(it) as JSONObject }
                            .forEach { logger.verbose("- $it") }
                }

            } //2.성공하면 서버에 전송한 항목은 DB에서 삭제
            catch(e: Exception) {
                logger.error("", e)
                break
            }

            try {
                db.deletes(logs.last().id)
            }catch (e: Exception) {
                logger.error("", e)
                break
            }
        }
    }

    /**
     * A 2000 ms default gives bursts of async events time to land in the database before they are
     * uploaded together.
     */
    fun reserveSendLogsToServer(delayedTimeMillis: Long = 2000L) {
        pendingLauncher.launch(delayedTimeMillis) {
            sendLogsToServer()
        }
    }

    /**
     * The stamp is built from the device's local calendar. The month gets +1 because Calendar
     * months start at zero, and Locale.ROOT keeps the digits ASCII in any user locale.
     */
    internal val eventTimeStringNow: String
        get() {
            val calendar = Calendar.getInstance()
            return String.format(Locale.ROOT, "%04d-%02d-%02d %02d:%02d:%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            )
        }

    /**
     * Listing SSCore's initializer as a dependency makes AndroidX Startup create it first.
     * create() then runs the meta-data based setup, which does nothing when auto-initialization is
     * disabled.
     */
    class AndroidXStartUpInitializer : Initializer<SSWebLog> {

        override fun create(context: Context): SSWebLog {
            logger.debug("AndroidXStartUpInitializer:create()")

            initializeByStartupInitializer()
            return SSWebLog
        }

        override fun dependencies(): List<Class<out Initializer<*>>> {
            return listOf(SSCore.AndroidXStartUpInitializer::class.java)
        }
    }
}
