/*
 * Runs a given block at most once per instance, guarded by the instance lock.
 */
package kr.co.sysavan.sscore

class SSInitializeFlag {
    private var initialized = false

    val isInitialized: Boolean
        get() = initialized

    @Synchronized
    fun initializeOnce(block: () -> Unit) {
        if (initialized) return
        initialized = true
        block()
    }
}
