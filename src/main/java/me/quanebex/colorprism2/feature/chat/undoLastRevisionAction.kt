/*
 * Calls the view model's undoLastRevision and adds nothing of its own.
 */
package me.quanebex.colorprism2.feature.chat

internal suspend fun undoLastRevisionAction(viewModel: ChatViewModel) {
  viewModel.undoLastRevision()
}
