/*
 * Supplies the patcher's SSLogger by calling getLogger with an empty lambda.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sscore.SSLogger

internal object PatcherLoggerProvider: () -> SSLogger {

    override fun invoke(): SSLogger {
        return SSLogger.getLogger { }
    }

}
