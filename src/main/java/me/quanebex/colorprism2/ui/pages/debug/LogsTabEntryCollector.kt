/*
 * Appends each emitted log entry to the list held in the given state.
 */
package me.quanebex.colorprism2.ui.pages.debug

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import me.quanebex.colorprism2.common.LogEntry

internal class LogsTabEntryCollector(
    private val entries: MutableState<List<LogEntry>>,
) : FlowCollector<LogEntry> {
    override suspend fun emit(value: LogEntry) {
        val state = entries
        // Builds a new list and assigns it, copying all earlier entries on each emission.
        state.value += value
    }
}
