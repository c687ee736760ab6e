/*
 * Checks that a LogRingBuffer of capacity 2 drops its oldest entry when a third is appended, and
 * that its flow then yields the two kept entries in order.
 */
package me.quanebex.colorprism2.common

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LogRingBufferTest {
    @Test
    fun dropsOldestWhenFullAndPublishesNewEntries() = runBlocking {
        val buffer = LogRingBuffer(capacity = 2)
        buffer.append(LogEntry(LogLevel.INFO, "t", "one"))
        buffer.append(LogEntry(LogLevel.WARN, "t", "two"))
        buffer.append(LogEntry(LogLevel.ERROR, "t", "three"))

        assertEquals(listOf("two", "three"), buffer.flow.take(2).toList().map { it.message })
    }
}
