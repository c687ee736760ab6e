/*
 * Converts each upstream value to its phase's automatic-waiting flag and emits that downstream;
 * WaitingStateFlow supplies AlbumStoryUiState values, and a value of any other type fails the cast
 * with ClassCastException.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.FlowCollector

class WaitingStateCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as AlbumStoryUiState).phase.isAutomaticallyWaiting())
}
