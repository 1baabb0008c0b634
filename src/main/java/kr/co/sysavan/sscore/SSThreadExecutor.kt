package kr.co.sysavan.sscore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Defaults give a fixed pool of 3 threads; with an unbounded queue maxN above coreN never adds
 * threads.
 */
class SSThreadExecutor @JvmOverloads constructor(
        coreN: Int = CORE_POOL_SIZE
        , maxN: Int = MAXIMUM_POOL_SIZE
        , keepAliveMs: Long = KEEP_ALIVE
) : ThreadPoolExecutor(
        coreN,      // Initial pool size
        maxN,       // Max pool size
        keepAliveMs,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        DefThreadFactory()
) {

    /**
     * Workers run one below normal priority so pool work yields to the main thread.
     */
    private class DefThreadFactory(private val name: String = "SSThreadExecutor") : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            return Thread(r, name + " #" + count.getAndIncrement()).apply {
                priority = Thread.NORM_PRIORITY - 1
            }
        }

        companion object {
            // Thread numbering shared by all factories
            private val count = AtomicInteger(1)
        }
    }

    companion object {
        // Sets the initial threadpool size
        private const val CORE_POOL_SIZE = 3
        // Sets the maximum threadpool size
        private const val MAXIMUM_POOL_SIZE = 3
        // Sets the amount of time an idle thread waits before terminating
        private const val KEEP_ALIVE = 0L
    }
}
