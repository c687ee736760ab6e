/*
 * Turns the view model's state into a waiting flag and drops consecutive repeats, so each true
 * value handed to AutoAdvanceCollector starts advanceWhileActive once; the call suspends for as
 * long as the state flow keeps emitting.
 */
package me.quanebex.colorprism2.feature.photo

import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun observeWaitingState(viewModel: AlbumStoryViewModel) = WaitingStateFlow(viewModel.state).distinctUntilChanged().collect(AutoAdvanceCollector(viewModel))
