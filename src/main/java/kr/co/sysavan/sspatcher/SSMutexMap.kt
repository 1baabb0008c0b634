package kr.co.sysavan.sspatcher

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Serializes work per key; different keys run concurrently.
 */
open class SSMutexMap<K : Any> {
    private val key2Mutex = ConcurrentHashMap<K, Mutex>()

    suspend fun <T> withLock(key: K, action: suspend () -> T): T {
        val mutex = key2Mutex.getOrPut(key) { Mutex() }
        try {
            mutex.lock()
            try {
                return action()
            } finally {
                mutex.unlock()
            }
        } finally {
            // 취소 여부와 관계없이 key의 Mutex 참조를 정리한다.
            withContext(NonCancellable) {
                key2Mutex.remove(key)
            }
        }
    }

    class ForPatcher : SSMutexMap<String>() {

        suspend inline fun <T> withLock(key: File, noinline action: suspend () -> T): T {
            // Absolute path makes differently written paths to one file share a lock.
            return withLock(key.absolutePath, action)
        }
    }
}
