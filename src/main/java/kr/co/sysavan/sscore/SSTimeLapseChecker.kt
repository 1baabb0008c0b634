/*
 * Tracks wall-clock time since a stored millisecond stamp, so callers can read the elapsed seconds
 * or throttle a block to run only after an interval has passed.
 */
package kr.co.sysavan.sscore

class SSTimeLapseChecker @JvmOverloads constructor(initByCurrentTime: Boolean = false) {

    /**
     * Zero makes the elapsed time span the whole epoch, so a fresh checker reports any ordinary
     * interval as passed.
     */
    private var lastTimeMillis = 0L

    init {
        if (initByCurrentTime) {
            lastTimeMillis = System.currentTimeMillis()
        }
    }

    fun resetByNow() {
        lastTimeMillis = System.currentTimeMillis()
    }

    fun resetByZero() {
        lastTimeMillis = 0L
    }

    fun getElapsedSeconds(): Float {
        return (System.currentTimeMillis() - lastTimeMillis) / 1000.0f
    }

    fun isElapsed(seconds: Float): Boolean {
        return System.currentTimeMillis() - lastTimeMillis > seconds * 1000
    }

    fun runIfElapsed(seconds: Float, resetAfterRun: Boolean = true, block: () -> Unit): Boolean {
        if (isElapsed(seconds)) {
            block()
            if (resetAfterRun) {
                resetByNow()
            }
            return true
        } else {
            return false
        }
    }
}
