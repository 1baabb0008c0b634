/*
 * Debounces work: each launch waits timeMillis and then runs the block in scope. It cancels an
 * earlier job that is still active unless that job has a higher priority. A mutex serialises
 * launch and cancel, and both block the calling thread until the lock work is done.
 */
package kr.co.sysavan.sscore

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SSPendingSingleActor(private val scope: CoroutineScope) {
    private val mutex = Mutex()
    private var lastJob: Job? = null
    private var lastPriority = 0

    @Throws(InterruptedException::class)
    fun cancel() {
        runBlocking {
            mutex.withLock {
                lastJob?.cancel()
                lastJob = null
            }
        }
    }

    fun launch(timeMillis: Long, priority: Int = 0, context: CoroutineContext = EmptyCoroutineContext, block: suspend () -> Unit) {
        runBlocking {
            mutex.withLock {
                lastJob?.apply {
                    if (this.isActive) {
                        // With an active job at priority 2, a launch at priority 1 is dropped, and
                        // a launch at 2 or 3 cancels and replaces it. A finished job is replaced
                        // at any priority.
                        if (lastPriority > priority) {
                            return@withLock
                        }
                        this.cancel()
                    }
                }

                lastPriority = priority
                lastJob = scope.launch(context) {
                    delay(timeMillis)
                    block()
                }
            }
        }
    }
}
