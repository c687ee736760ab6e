package me.quanebex.colorprism2.common

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

enum class LogLevel { INFO, WARN, ERROR }

data class LogEntry(
    val level: LogLevel,
    val tag: String,
    val message: String,
)

/**
 * Keeps the last [capacity] log entries: a new collector of [flow] is first re-delivered those
 * entries, then each new one; once full, the oldest entry is dropped.
 */
class LogRingBuffer(capacity: Int = DEFAULT_CAPACITY) {
    private val entries = MutableSharedFlow<LogEntry>(
        replay = capacity,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    val flow: SharedFlow<LogEntry> = entries.asSharedFlow()

    fun append(entry: LogEntry) {
        entries.tryEmit(entry)
    }

    private companion object {
        const val DEFAULT_CAPACITY = 500
    }
}
