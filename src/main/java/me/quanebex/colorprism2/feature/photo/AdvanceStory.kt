/*
 * Exposes the view model's advance call as a top-level suspend function.
 */
package me.quanebex.colorprism2.feature.photo

suspend fun advanceStory(viewModel: AlbumStoryViewModel) = viewModel.advance()
