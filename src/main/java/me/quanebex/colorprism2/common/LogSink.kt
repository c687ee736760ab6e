package me.quanebex.colorprism2.common

import android.util.Log

/**
 * The process-wide default sink for parts that are handed no logger: it writes to Logcat.
 */
object LogSink {
    val logger: Logger = object : Logger {
        override fun info(tag: String, message: String, throwable: Throwable?) {
            Log.i(tag, message, throwable)
        }

        override fun warn(tag: String, message: String, throwable: Throwable?) {
            Log.w(tag, message, throwable)
        }

        override fun error(tag: String, message: String, throwable: Throwable?) {
            Log.e(tag, message, throwable)
        }
    }

    fun w(tag: String, message: String) = logger.warn(tag, message)
}
