package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.FlowCollector

// Keeps advancing the story while it is waiting automatically.
class AutoAdvanceCollector(private val viewModel: AlbumStoryViewModel) : FlowCollector<Boolean> {
    /**
     * A false value does nothing; true suspends this collector until advanceWhileActive returns.
     */
    override suspend fun emit(value: Boolean) = if (value) viewModel.advanceWhileActive() else Unit
}
