/*
 * Runs a suspend block inside a short-lived helper activity and hands its result back to the
 * caller. awaitStartActivityAndFinish stores the block in a shared companion field, starts the
 * activity and suspends. onCreate runs the stored block, then finishes. Permission results
 * delivered to this activity go to SSPermissionManager.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take
import kr.co.sysavan.sscore.SSActivityLifeCycle

/**
 * SSPermissionManager 에서 권한 요청 시 필요한 래핑 스크린 액티비티.
 */
internal class PermissionHelperActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * callableOnCreate is set just before startActivity and cleared by its own wrapper once the
     * block has returned.
     */
    companion object {
        /**
         * 내부에서 참조할 onCreate 콜백. ([suspendCoroutine] 참고)
         */
        var callableOnCreate: (suspend (AppCompatActivity) -> Unit)? = null

        /**
         * Activity 를 생성하고 callableOnCreate를 호출한다.
         * 실제 진행되는 작업이 완료될 때까지 대기한다.
         */
        suspend fun <T> awaitStartActivityAndFinish(
            from: Activity,
            blockOnCreate: suspend (AppCompatActivity) -> T
        ): T {
            return withContext(Dispatchers.Main) {
                // 현재 액티비티 변경이 3회 발생할 때까지 대기
                val comebackJob = launch {
                    // Completes after the flow has emitted three values, so the join below also
                    // waits for those activity changes.
                    SSActivityLifeCycle.currentActivityClassFlow.take(3).collect()
                }

                // Suspends until the wrapper set here calls resume with the block's result.
                return@withContext suspendCoroutine { cont ->
                    callableOnCreate = {
                        val result = blockOnCreate.invoke(it)
                        callableOnCreate = null
                        cont.resume(result)
                    }
                    from.startActivity(Intent(from, PermissionHelperActivity::class.java))
                }.also {
                    // The result is kept while join holds the return until the three changes have
                    // been seen.
                    comebackJob.join()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 터치 무시 처리
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        lifecycleScope.launch {
            // If no callback is set, nothing runs and the activity finishes at once.
            callableOnCreate?.invoke(this@PermissionHelperActivity)
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards every result, whatever its requestCode, after the superclass has handled it.
        SSPermissionManager.handleOnRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
