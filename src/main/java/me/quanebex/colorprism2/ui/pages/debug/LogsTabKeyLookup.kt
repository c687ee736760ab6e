/*
 * Turns an index into the key of the log entry at that position in the captured list.
 */
package me.quanebex.colorprism2.ui.pages.debug

import me.quanebex.colorprism2.common.LogEntry

class LogsTabKeyLookup(
    private val key: Function1<LogEntry, Any>,
    private val items: List<LogEntry>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
