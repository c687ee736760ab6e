/*
 * Forwards the nullable count unchanged to the view model's confirmSelection, callable only from a
 * coroutine.
 */
package me.quanebex.colorprism2.feature.photo

suspend fun confirmAlbumSelection(viewModel: AlbumStoryViewModel, count: Int?) = viewModel.confirmSelection(count)
