/*
 * Runs submitted tasks one at a time on a single worker thread and queues the rest in an unbounded
 * FIFO queue. Both constructors install a thread factory that stores the created thread in thread
 * and applies the saved priority. setThreadPriority can then change that worker while it runs.
 * SSNetworkThreadExecutor is a shared, named instance that refuses shutdown.
 */
package kr.co.sysavan.sscore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

open class SSOneThreadExecutor : ThreadPoolExecutor {
    /**
     * Holds the most recently created worker and stays unset until the first task makes the pool
     * start a thread.
     */
    lateinit var thread: Thread
    private var priority = Thread.NORM_PRIORITY 

    constructor() : super(
        CORE_POOL_SIZE,
        MAXIMUM_POOL_SIZE,
        KEEP_ALIVE.toLong(),
        TimeUnit.SECONDS,
        LinkedBlockingQueue()
    ) {
        // This can be set after super because the pool creates no thread before its first task.
        // Names count up as #1, #2 whenever a worker is replaced.
        threadFactory = object : ThreadFactory {
            private val count: AtomicInteger = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                thread = Thread(r, "SSOneThreadExecutor #" + count.getAndIncrement())
                thread.priority = priority
                return thread
            }
        }
    }

    constructor(executorName: String)
            : super(
                    CORE_POOL_SIZE,
                    MAXIMUM_POOL_SIZE,
                    KEEP_ALIVE.toLong(),
                    TimeUnit.SECONDS,
                    LinkedBlockingQueue()
            ) {
        initThreadFactory(executorName)
    }

    private fun initThreadFactory(executorName: String) {
        threadFactory = ThreadFactory {
            thread = Thread(it, executorName)
            thread.priority = priority
            thread
        }
    }

    
    /**
     * Changes the live worker if one exists, and the factory applies the stored value to any
     * thread it creates later.
     */
    fun setThreadPriority(prior: Int) {
        priority = prior
        if (this::thread.isInitialized) {
            thread.priority = priority
        }
    }

    object SSNetworkThreadExecutor : SSOneThreadExecutor("SSNetworkThreadExecutor") {
        @JvmStatic
        fun inst() : SSNetworkThreadExecutor {
            return this
        }

        /**
         * Throws so that callers sharing this singleton cannot stop it for everyone else.
         */
        override fun shutdown() {
            throw IllegalStateException ("Don't call SSNetworkThreadExecutor.shutdown()")
        }
    }

    companion object {
        // Sets the amount of time an idle thread waits before terminating
        private const val KEEP_ALIVE = 10
        private const val CORE_POOL_SIZE = 1
        private const val MAXIMUM_POOL_SIZE = 1
    }
}
