/*
 * Provides tag-based loggers that filter each message by a per-logger enabled switch and a minimum
 * level, then hand it to a replaceable handler that writes to Logcat by default. Loggers are
 * cached by tag in a companion map guarded by a lock, so repeated lookups return the same
 * instance. Every level method goes through writeLog. When no minimum level was set, writeLog
 * picks one from whether the app is debuggable. The setters for the companion's prefixTag and
 * logHandler keep the handler's prefix in step with the companion's.
 */
package kr.co.sysavan.sscore

import android.util.Log

class SSLogger private constructor(
    private val tag: String,
    enabled: Boolean,
) {
    /**
     * This is checked first in writeLog, and setAllLoggerEnabled overwrites it on every cached
     * logger.
     */
    var enabled: Boolean = enabled

    /**
     * value orders the levels for filtering, and mapLogPrior is the Logcat priority; Fatal shares
     * Error's priority.
     */
    enum class Level(
        val value: Int,
        val mapLogPrior: Int,
    ) {
        Verbose(1, Log.VERBOSE),
        Debug(2, Log.DEBUG),
        Info(3, Log.INFO),
        Warning(4, Log.WARN),
        Error(5, Log.ERROR),
        Fatal(6, Log.ERROR),
    }

    interface LogHandler {
        var prefixTag: String

        fun printLog(
            logger: SSLogger,
            lv: Level,
            msg: String,
            throwable: Throwable?,
        )
    }

    object LogcatLogHandler : LogHandler {
        override var prefixTag: String = ""

        override fun printLog(
            logger: SSLogger,
            lv: Level,
            msg: String,
            throwable: Throwable?,
        ) {
            val msg2 =
                if (throwable == null) {
                    msg
                } else {
                    // The stack trace is used when it is not blank, otherwise the throwable's
                    // toString. Leading newlines are trimmed so that an empty msg does not start
                    // with a blank line.
                    val trace = Log.getStackTraceString(throwable)
                    (if (trace.isBlank()) "$msg\n$throwable" else "$msg\n$trace").trimStart('\n')
                }
            // The final tag is the handler's prefix followed by the logger's own tag.
            Log.println(lv.mapLogPrior, prefixTag + logger.tag, msg2)
        }
    }

    companion object {
        /**
         * Enabled state given to newly created loggers.
         */
        private var enabled = true

        /**
         * Prefix prepended to every log tag.
         */
        var prefixTag: String = ""
            set(value) {
                // The new prefix is pushed to the current handler before it is stored.
                logHandler.prefixTag = value
                field = value
            }

        /**
         * Log handler, Logcat by default.
         * A newly set handler receives the current prefixTag.
         */
        var logHandler: LogHandler = LogcatLogHandler
            set(value) {
                value.prefixTag = prefixTag
                field = value
            }

        /**
         * Minimum log output level.
         */
        lateinit var minLoggingLevel: Level

        /**
         * Loggers by tag.
         */
        private val loggers = mutableMapOf<String, SSLogger>()

        /**
         * 로그를 기록.
         */
        private fun writeLog(
            logger: SSLogger,
            lv: Level,
            msg: String,
            throwable: Throwable?,
        ) {
            // A disabled logger drops the message before any level lookup.
            if (!logger.enabled) return

            // If isAppDebuggable throws, this call uses Verbose and the level stays unset, so the
            // lookup is tried again on the next message.
            val realLevel =
                if (::minLoggingLevel.isInitialized) {
                    minLoggingLevel
                } else {
                    // Remember the default level once it could be determined.
                    runCatching { if (SSCoreUtils.isAppDebuggable()) Level.Verbose else Level.Warning }
                        .onSuccess { minLoggingLevel = it }
                        .getOrDefault(Level.Verbose)
                }
            // For example, with minimum Warning (value 4), debug (2) is dropped and error (5) is
            // printed.
            if (lv.value >= realLevel.value) {
                logHandler.printLog(logger, lv, msg, throwable)
            }
        }

        /**
         * Set the activation/deactivation of all SSLogger outputs.
         */
        fun setAllLoggerEnabled(enabled: Boolean) {
            // This also sets the default for loggers created later.
            this.enabled = enabled
            synchronized(loggers) {
                for (logger in loggers.values) {
                    logger.enabled = enabled
                }
            }
        }

        /**
         * Returns a logger whose tag is derived from the class of [func], then passes it to [func].
         */
        fun getLogger(func: (SSLogger) -> Unit): SSLogger {
            val name = func.javaClass.name
            // For example, com.x.FooKt$main$1 becomes com.x.Foo and then Foo; com.x.Bar$init$1
            // becomes Bar.
            val className =
                when {
                    name.contains("Kt\$") -> name.substringBefore("Kt\$")
                    name.contains("$") -> name.substringBefore("$")
                    else -> name
                }
            // also(func) runs func with the logger before returning it.
            return getLogger(className.substringAfterLast(".")).also(func)
        }

        /**
         * Returns the logger for the tag, creating it if absent.
         * @param tag 로그 tag.
         */
        fun getLogger(tag: String): SSLogger =
            synchronized(loggers) {
                // A new tag gets the current default enabled state, while an existing logger keeps
                // its own state.
                loggers.getOrPut(tag) { SSLogger(tag, enabled) }
            }
    }

    /**
     * Each level method passes this logger and its fixed level to writeLog.
     */
    fun verbose(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Verbose, msg, throwable)

    fun debug(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Debug, msg, throwable)

    fun info(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Info, msg, throwable)

    fun warning(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Warning, msg, throwable)

    fun error(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Error, msg, throwable)

    fun fatal(
        msg: String,
        throwable: Throwable? = null,
    ) = writeLog(this, Level.Fatal, msg, throwable)
}
