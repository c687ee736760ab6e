/*
 * Suspending helper passing a draft scene's id to ChatViewModel.deleteScene.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftScene

suspend fun deleteScene(
    viewModel: ChatViewModel,
    scene: DraftScene,
) {
    viewModel.deleteScene(scene.id)
}
