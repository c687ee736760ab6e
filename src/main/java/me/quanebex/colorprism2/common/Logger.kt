package me.quanebex.colorprism2.common

/**
 * The logging port that the app's parts receive; each level takes a tag, a message and an
 * optional throwable.
 */
interface Logger {
    fun info(tag: String, message: String, throwable: Throwable? = null)

    fun warn(tag: String, message: String, throwable: Throwable? = null)

    fun error(tag: String, message: String, throwable: Throwable? = null)
}

/** Drops every entry. */
object NoopLogger : Logger {
    override fun info(tag: String, message: String, throwable: Throwable?) = Unit

    override fun warn(tag: String, message: String, throwable: Throwable?) = Unit

    override fun error(tag: String, message: String, throwable: Throwable?) = Unit
}
