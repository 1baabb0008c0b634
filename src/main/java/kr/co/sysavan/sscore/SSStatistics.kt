/*
 * Tracks app usage statistics in a Preferences DataStore: total and daily launch counts, first and
 * last launch times, and accumulated foreground seconds. After initialize(), a coroutine starts
 * each time the process reaches STARTED and runs repeatOnForeground, which counts a launch when
 * the checker reports 30 minutes since the last session. When the process falls below STARTED,
 * that coroutine is cancelled and its finally block adds the session's seconds. The exit handler
 * cancels and joins the current job so that write finishes, then calls resetByZero on the shared
 * checker. The public getters read the store synchronously.
 */
package kr.co.sysavan.sscore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

object SSStatistics {
    private val logger = SSLogger.getLogger { }

    private val Context.statsStore: DataStore<Preferences> by preferencesDataStore(name = "SSStatistics")

    private val statsStore: DataStore<Preferences> by lazy {
        SSShared.appctx.statsStore
    }

    private val TOTAL_LAUNCH_COUNT: Preferences.Key<Int> = intPreferencesKey("TOTAL_LAUNCH_COUNT")
    private val DAILY_LAUNCH_COUNT: Preferences.Key<Int> = intPreferencesKey("DAILY_LAUNCH_COUNT")
    private val LAST_LAUNCH_TIMEINMILLIS: Preferences.Key<Long> =
        longPreferencesKey("LAST_LAUNCH_TIMEINMILLIS")
    private val TOTAL_SESSION_SECONDS: Preferences.Key<Long> =
        longPreferencesKey("TOTAL_SESSION_SECONDS")
    private val FIRST_LAUNCH_TIMEINMILLIS: Preferences.Key<Long> =
        longPreferencesKey("FIRST_LAUNCH_TIMEINMILLIS")

    private suspend fun <T> getStoreDataAwait(key: Preferences.Key<T>): T? {
        return statsStore.data.map { it[key] }.first()
    }
    /**
     * Blocks the calling thread with runBlocking until the store emits its first value, so every
     * getter waits on a disk read when called on the main thread.
     */
    private fun <T> getStoreData(key: Preferences.Key<T>): T? {
        return runBlocking {
            getStoreDataAwait(key)
        }
    }

    val totalLaunchCount: Int get() =  getStoreData(TOTAL_LAUNCH_COUNT) ?: 0

    val dailyLaunchCount: Int get() = getStoreData(DAILY_LAUNCH_COUNT) ?: 0


    /**
     * Read once when the object is first loaded, then set again only in onAppLaunched, before the
     * new time is written. It therefore holds the previous launch's time, and stays null until a
     * launch has been recorded.
     */
    var lastLaunchTimeInMillis: Long? = getStoreData(LAST_LAUNCH_TIMEINMILLIS)
        internal set


    /**
     * Until initFirstLaunchTimeInMillis has stored a value, this returns the current time, so it
     * changes from one read to the next.
     */
    val firstLaunchTimeInMillis: Long get() = getStoreData(FIRST_LAUNCH_TIMEINMILLIS) ?: System.currentTimeMillis()

    val totalSessionSeconds: Long get() = getStoreData(TOTAL_SESSION_SECONDS) ?: 0

    private suspend fun initFirstLaunchTimeInMillis(): Long {
        // A stored 0 is treated the same as a missing key: the value is taken from the "sspatcher"
        // SharedPreferences if it is there, otherwise from now, and then persisted.
        var value : Long = getStoreDataAwait(FIRST_LAUNCH_TIMEINMILLIS) ?: 0
        if (value == 0L) {
            val now = System.currentTimeMillis()
            value = SSShared.appctx.getSharedPreferences("sspatcher", Context.MODE_PRIVATE).getLong("info_first_launched_time_millis", now)

            statsStore.edit {
                it[FIRST_LAUNCH_TIMEINMILLIS] = value
            }
        }

        return value
    }

    private val timeLapseFromLastSession : SSTimeLapseChecker = SSTimeLapseChecker()

    private val initializeFlag = SSInitializeFlag()

    private var repeatOnForegroundJob: Job? = null


    internal fun initialize() {
        initializeFlag.initializeOnce {
            val processLifeCycleOwner = ProcessLifecycleOwner.get()
            processLifeCycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                processLifeCycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // repeatOnLifecycle cancels this child when the process drops below STARTED
                    // and starts a new one on the next return to STARTED. The field keeps only the
                    // latest job, which onAppExit needs to join.
                    repeatOnForegroundJob = launch { repeatOnForeground() }
                }
            }
            SSCore.addExitAppPreHandler { onAppExit() }
        }

    }

    private suspend fun repeatOnForeground() {
        logger.verbose("repeatOnForeground() start")
        if (timeLapseFromLastSession.isElapsed(1800f /* 30min in sec */)) {
            onAppLaunched()
            timeLapseFromLastSession.resetByNow()
        }
        printStats()
        // Measures only this foreground period; its elapsed seconds are added in the finally
        // block.
        val sessionTimeLapse = SSTimeLapseChecker(true)
        try {
            awaitCancellation()
        } finally {
            // The coroutine is already cancelled at this point. Without NonCancellable, the
            // suspending edit would throw CancellationException, and the session seconds would be
            // lost.
            withContext(NonCancellable) {
                statsStore.edit {
                    val oldValue = it[TOTAL_SESSION_SECONDS] ?: 0
                    it[TOTAL_SESSION_SECONDS] =
                        oldValue + sessionTimeLapse.getElapsedSeconds().toInt()
                }
                timeLapseFromLastSession.resetByNow()
            }
            logger.verbose("repeatOnForeground() end")
        }
    }

    private fun onAppExit() {
        logger.debug("onAppExit() start")

        runBlocking {
            // Waiting for the join makes sure the finally block in repeatOnForeground has saved
            // the session seconds before exit continues.
            repeatOnForegroundJob?.cancelAndJoin()
        }

        timeLapseFromLastSession.resetByZero()

        logger.debug("onAppExit() end")
    }

    /// Called when the app comes to the foreground 30 mins or more after the last session
    private suspend fun onAppLaunched() {
        logger.debug("onAppLaunched")

        initFirstLaunchTimeInMillis()

        lastLaunchTimeInMillis = getStoreData(LAST_LAUNCH_TIMEINMILLIS)

        statsStore.edit { prefs ->
            val totalLaunchCount = (prefs[TOTAL_LAUNCH_COUNT] ?: 0) + 1
            prefs[TOTAL_LAUNCH_COUNT] = totalLaunchCount

            // A missing last launch maps to the epoch, whose date never matches today's, so the
            // first recorded launch always counts as a new day.
            val lastlaunchDate = Date(prefs[LAST_LAUNCH_TIMEINMILLIS] ?: 0)
            val toDate = Calendar.getInstance().time

            val formatString: (Date) -> String = { date ->
                SimpleDateFormat.getDateInstance().format(date)
            }
            // Dates are compared as default-locale date strings in the default time zone. For
            // example, a launch at 23:50 followed by one at 00:10 the next day raises the count by
            // 1. The count only ever grows, so it counts the distinct days that had a launch.
            if (formatString(lastlaunchDate) != formatString(toDate)) {
                prefs[DAILY_LAUNCH_COUNT] = (prefs[DAILY_LAUNCH_COUNT] ?: 0) + 1
            }
            prefs[LAST_LAUNCH_TIMEINMILLIS] = toDate.time

        }
    }

    private fun printStats() {
        val format = DateFormat.getInstance()
        logger.verbose("firstLaunchTime : " + format.format(Date(firstLaunchTimeInMillis)))
        logger.verbose(
            "lastLaunchTime : " + (lastLaunchTimeInMillis?.let {
                format.format(
                    Date(it)
                )
            } ?: "None"))
        logger.verbose("totalLaunchCount : " + totalLaunchCount)
        logger.verbose("dailyLaunchCount : " + dailyLaunchCount)
        logger.verbose("totalSessionSeconds : " + totalSessionSeconds)
    }

}
