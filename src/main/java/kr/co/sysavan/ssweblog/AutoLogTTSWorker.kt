package kr.co.sysavan.ssweblog

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kr.co.sysavan.sscore.SSShared.appctx

/**
 * WorkManager 에 예약되어 있는 TTS 로그 전송 작업을 처리한다.
 */
internal class AutoLogTTSWorker(appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams) {

    /**
     * Always reports success, so WorkManager never retries a failed send.
     */
    override
    suspend fun doWork(): Result {
        AutoLogManager.sendTTSLog()
        return Result.success()
    }

    companion object {
        private const val WORKER_TAG = "ssweblog.sendtts"

        /**
         * `지연된 작업` as TTSWorker
         * @param builderBlock WorkRequest 요청에 조건을 붙이기 위한 처리
         */
        fun reserveWork(builderBlock: (OneTimeWorkRequest.Builder) -> Unit){
            // The send waits until the device has a network connection.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // 네트워크 연결 시에만 실행
                .build()

            val taskRequester = OneTimeWorkRequest.Builder(AutoLogTTSWorker::class.java)
                .setConstraints(constraints)
                .addTag(WORKER_TAG)

            // Lets callers add conditions such as the initial delay before the request is built.
            builderBlock.invoke(taskRequester)

            // One unique name means a new reservation appends to or replaces the pending one
            // instead of queuing duplicates.
            WorkManager.getInstance(appctx)
                .enqueueUniqueWork(
                    WORKER_TAG, // 이 작업의 고유한 이름 (String)
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    taskRequester.build() // 전송에 사용할 작업 요청 (Work Request)
                )
            SSWebLog.logger.debug("reserved TTS Work")
        }

        /**
         * Cancels by unique name, which covers every request reserved through reserveWork.
         */
        fun cancelAll(){
            WorkManager.getInstance(appctx)
                .cancelUniqueWork(WORKER_TAG)
        }
    }
}
