/*
 * Counts rapid taps to unlock a hidden feature.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.sscore.SSLogger

class FragmentAccessor {

    /**
     * Clicks counted in the current sequence; 0 means no sequence has started.
     */
    private var tryCount = 0

    private var clickTime = DEFAULT_ATTEMPT_TIME
    private var attemptTime = DEFAULT_ATTEMPT_TIME

    // Grants access once enough clicks arrive within ALLOWED_TIME of the first one.
    fun attemptAccess(): Boolean {
        clickTime = System.currentTimeMillis()
        runCatching { SSLogger.getLogger("Membership").debug("[Hidden] Click time $clickTime") }
        // The first click only starts the 5 s window. Example: a tap at t=0 sets tryCount to 1 and
        // returns false.
        if (tryCount == 0) {
            tryCount++
            attemptTime = clickTime
            runCatching { SSLogger.getLogger("Membership").debug("[Hidden] Attempt time $attemptTime") }
            return false
        } else {
            // A late click resets the sequence and returns false without counting itself, so the
            // click after it starts a new window.
            if (clickTime - attemptTime > ALLOWED_TIME) {
                runCatching { SSLogger.getLogger("Membership").debug("[Hidden] ${clickTime - attemptTime} is greater than $ALLOWED_TIME") }
                attemptTime = DEFAULT_ATTEMPT_TIME
                tryCount = 0
                return false
            }

            tryCount++
            if (tryCount <= MAX_TRY_COUNT) {
                runCatching { SSLogger.getLogger("Membership").debug("[Hidden] try count ${tryCount - 1}. access false") }
                return false
            } else {
                runCatching { SSLogger.getLogger("Membership").debug("[Hidden] try count $tryCount. access true") }
                // Only tryCount is reset here; attemptTime is overwritten on the next first click.
                tryCount = 0
                return true
            }
        }
    }

    companion object {
        private const val DEFAULT_ATTEMPT_TIME = -1L
        /**
         * The window in milliseconds is measured from the first click of the sequence, not from
         * the previous click.
         */
        private const val ALLOWED_TIME = 5_000
        private const val MAX_TRY_COUNT = 10
    }
}
