/*
 * Lines go to accept one at a time, and field lines are buffered until a blank line dispatches
 * them as one event; finish flushes any buffered event at the end of the stream.
 */
package me.quanebex.colorprism2.creation.core.net

/** Line-by-line parser for server-sent event streams. */
internal class ServerSentEventParser {
    private val data = mutableListOf<String>()
    private var event: String? = null
    private var id: String? = null

    fun accept(line: String): ServerSentEvent? {
        if (line.isEmpty()) return dispatch()
        if (line.startsWith(':')) return null
        val separator = line.indexOf(':')
        val field = if (separator < 0) line else line.substring(0, separator)
        // Only one space after the colon is dropped, so "data:  x" gives " x".
        val value = if (separator < 0) "" else line.substring(separator + 1).removePrefix(" ")
        when (field) {
            "event" -> event = value
            "data" -> data += value
            "id" -> if ('\u0000' !in value) id = value
        }
        return null
    }

    fun finish(): ServerSentEvent? = dispatch()

    private fun dispatch(): ServerSentEvent? {
        if (data.isEmpty()) {
            event = null
            return null
        }
        // id is not cleared here, so it carries over to later events.
        val result = ServerSentEvent(id, event, data.joinToString("\n"))
        event = null
        data.clear()
        return result
    }
}
