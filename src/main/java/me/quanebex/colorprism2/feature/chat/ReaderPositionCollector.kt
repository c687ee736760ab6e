/*
 * Collects (reader visible, at bottom) pairs and records whether the reader was scrolled to the
 * bottom.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class ReaderPositionCollector(
    private val readerWasAtBottom: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val readerVisible = value.first
        val atBottom = value.second
        // While the reader is not visible, the previously recorded value is kept rather than
        // overwritten.
        if (readerVisible) readerWasAtBottom.value = atBottom
    }
}
