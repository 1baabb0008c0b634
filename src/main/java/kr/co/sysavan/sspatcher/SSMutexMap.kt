package kr.co.sysavan.sspatcher

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Serializes work per key; different keys run concurrently.
 */
open class SSMutexMap<K : Any> {
    private val key2Mutex = ConcurrentHashMap<K, Mutex>()

    suspend fun <T> withLock(key: K, action: suspend () -> T): T {
        // A key keeps its Mutex: removed while another task waits on it, a third task would get a
        // new one and run beside the waiting one.
        val mutex = key2Mutex.getOrPut(key) { Mutex() }
        mutex.lock()
        try {
            return action()
        } finally {
            mutex.unlock()
        }
    }

    class ForPatcher : SSMutexMap<String>() {

        suspend inline fun <T> withLock(key: File, noinline action: suspend () -> T): T {
            // Absolute path makes differently written paths to one file share a lock.
            return withLock(key.absolutePath, action)
        }
    }
}
