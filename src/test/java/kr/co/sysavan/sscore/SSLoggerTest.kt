/*
 * Checks SSLogger's global settings. The minimum level filters messages, and a global switch turns
 * every logger off and on. The custom handler receives the level, the message and the throwable,
 * and the prefix set on SSLogger reaches the handler.
 */
package kr.co.sysavan.sscore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSLoggerTest {
    private val lines = mutableListOf<String>()

    /**
     * Records each call as prefix, level, message and, if there is one, the throwable's message.
     */
    private val handler = object : SSLogger.LogHandler {
        override var prefixTag = ""
        override fun printLog(logger: SSLogger, lv: SSLogger.Level, msg: String, throwable: Throwable?) {
            lines += "$prefixTag$lv:$msg${throwable?.let { ":" + it.message } ?: ""}"
        }
    }

    @Test
    fun loggersWriteFromTheMinimumLevelThroughTheHandler() {
        SSLogger.prefixTag = "app."
        SSLogger.logHandler = handler
        SSLogger.minLoggingLevel = SSLogger.Level.Info
        val logger = SSLogger.getLogger { }
        // The lambda form names the logger after its enclosing class, so it is the same instance
        // as the one named SSLoggerTest.
        assertSame(logger, SSLogger.getLogger("SSLoggerTest"))

        // Debug is below the Info minimum, so it is not written.
        logger.debug("hidden")
        logger.info("shown")
        logger.fatal("bad", IllegalStateException("why"))
        SSLogger.setAllLoggerEnabled(false)
        // Written while every logger is disabled, so it is dropped.
        logger.error("off")
        SSLogger.setAllLoggerEnabled(true)
        logger.warning("on")

        // Each line starts with "app." though the handler's prefixTag began empty, so SSLogger
        // passes its prefix on to the handler.
        assertEquals(listOf("app.Info:shown", "app.Fatal:bad:why", "app.Warning:on"), lines)
    }
}
