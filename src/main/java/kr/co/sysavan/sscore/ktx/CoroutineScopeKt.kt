/*
 * Launches a coroutine that runs action once after delayMillis, or repeatedly when periodMillis is
 * positive. It returns the Job so the caller can cancel it.
 */
package kr.co.sysavan.sscore.ktx

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun CoroutineScope.launchScheduleAsync(delayMillis: Long, periodMillis: Long = 0L, action: suspend () -> Unit) = launch {
    delay(delayMillis)
    if (periodMillis <= 0L) {
        action()
    } else {
        while (isActive) {
            action()
            // The period is measured from the end of each action. The loop ends when this Job or
            // its scope is cancelled.
            delay(periodMillis)
        }
    }
}
