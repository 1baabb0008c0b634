/*
 * Logger action that does nothing with the logger it receives.
 */
package kr.co.sysavan.pinkfongid

import kr.co.sysavan.sscore.SSLogger

internal object NoOpSSLoggerAction : (SSLogger) -> Unit {
    override fun invoke(logger: SSLogger) = Unit
}
