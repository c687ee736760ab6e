/*
 * Suspending helper forwarding a scene's id and target position to ChatViewModel.moveScene
 * unchanged.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.DraftScene

suspend fun moveScene(
    viewModel: ChatViewModel,
    scene: DraftScene,
    targetPosition: Int,
) {
    viewModel.moveScene(scene.id, targetPosition)
}
