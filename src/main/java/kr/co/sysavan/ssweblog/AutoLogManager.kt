package kr.co.sysavan.ssweblog

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.TimeUnit
import kr.co.sysavan.sscore.SSCore

@Suppress("PropertyName")
object AutoLogManager : DefaultLifecycleObserver {
    private const val TTS_LAST_TIME = "tts_last_time"
    private const val TTS_SUM = "tts_sum"

    init {
        // On process exit there is no later chance to run deferred work, so the pending sum is
        // sent at once.
        SSCore.addExitAppPreHandler {
            onStopOrAppExit(it)
        }
    }

    override fun onCreate(owner: LifecycleOwner) { }

    override fun onStart(owner: LifecycleOwner) {
        // NRU
        if(SSWebLog.autoLogNRUEnabled) {
            SSWebLog.logNRU()
        }
        // StartApp
        if(SSWebLog.autoLogStartAppEnabled) {
            SSWebLog.logStartApp()
        }

        if(SSWebLog.autoLogTTSEnabled) {
            // A new foreground period supersedes any delayed send, so the sum keeps growing across
            // quick returns.
            AutoLogTTSWorker.cancelAll()
            ttsStartTime = System.currentTimeMillis() // 현재 시각 저장

            // 마지막 기록 후 전송 지연 시간이 지났으면 누적 기록을 초기화
            val lastTime = SSWebLog.prefs.getLong(TTS_LAST_TIME, 0)
            // A lastTime of 0 (never recorded or cleared) always exceeds the delay, so the sum
            // starts fresh; a sum still there was not sent for want of a network, and is handed to
            // the worker again.
            if (System.currentTimeMillis() - lastTime > TimeUnit.SECONDS.toMillis(TTS_DELAYED_SECONDS)) {
                if (SSWebLog.prefs.getLong(TTS_SUM, 0) > 0) AutoLogTTSWorker.reserveWork {} else clearTTSProps()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        onStopOrAppExit(false)
    }

    /**
     * @param appExitByKillProcess - 앱이 kill 된다
     */
    internal fun onStopOrAppExit(appExitByKillProcess: Boolean) {
        if(SSWebLog.autoLogTTSEnabled) {

            val currentMillis = System.currentTimeMillis()

            // 이전까지 저장된 tts_sum에 현재 구간의 사용 시간을 더해 업데이트
            val prefSum = SSWebLog.prefs.getLong(TTS_SUM, 0)
            // Example: 4000 stored plus a 2500 ms session gives 6500 ms.
            val updatedTTSSum = prefSum + (currentMillis - ttsStartTime) // 마지막 tts_sum + 현재 구간(currentMillis - ttsStartTime)
            // Resetting here keeps a later exit call from counting this same interval twice.
            ttsStartTime = currentMillis // 타이머 재시작

            // Only sums above 1000 ms are stored, so a sub-second session leaves the previous
            // values untouched.
            if (updatedTTSSum > 1000) { // 누적 사용 시간이 1초 이하면 기록하지 않음
                val sp = SSWebLog.prefs
                val editor = sp.edit()
                editor.putLong(TTS_LAST_TIME, currentMillis)
                editor.putLong(TTS_SUM, updatedTTSSum)
                editor.apply()

                if(appExitByKillProcess) {
                    // The process is about to die, so the log is sent directly instead of through
                    // WorkManager.
                    sendTTSLog()
                } else {
                    // 지연 후 WorkManager 로 전송
                    AutoLogTTSWorker.reserveWork {
                        it.setInitialDelay(
                            TTS_DELAYED_SECONDS,
                            TimeUnit.SECONDS
                        )
                    }
                }
            }

        }
    }

    internal fun sendTTSLog() {
        val nTotalMSec = SSWebLog.prefs.getLong(TTS_SUM, 0)
        if (nTotalMSec > 0)
            // Milliseconds are truncated to whole seconds; 6500 ms is logged as 6.
            SSWebLog._logTTS(nTotalMSec / 1000)

        // Cleared even when nothing was sent, so a zero or negative sum never lingers.
        clearTTSProps()
    }

    private fun clearTTSProps() {
        // 기록 삭제
        val sp = SSWebLog.prefs
        val editor = sp.edit()
        editor.putLong(TTS_LAST_TIME, 0)
        editor.putLong(TTS_SUM, 0)
        editor.apply()
    }

    private var ttsStartTime: Long = 0 // TTS 시작 시각

    /** 마지막 사용 후 TTS 로그 전송까지의 지연 시간(초) */
    internal val TTS_DELAYED_SECONDS =
        TimeUnit.MINUTES.toSeconds(10)
}
