/*
 * Maps a list index to the content type of the log entry there, using the given function.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.common.LogEntry

class LogsTabContentTypeLookup(
    private val contentType: Function1<LogEntry, Any?>,
    private val items: List<LogEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
