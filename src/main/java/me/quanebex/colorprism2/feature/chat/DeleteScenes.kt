/*
 * Suspending helper handing a whole set of scene ids to ChatViewModel.deleteScenes.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.SceneId

suspend fun deleteScenes(
    viewModel: ChatViewModel,
    sceneIds: Set<SceneId>,
) {
    viewModel.deleteScenes(sceneIds)
}
