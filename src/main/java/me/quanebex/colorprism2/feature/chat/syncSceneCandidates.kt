/*
 * Restores candidates for each scene of the current workspace draft, launching one coroutine per
 * scene, so this returns without waiting for any restore.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.SceneCandidateKind
import me.quanebex.colorprism2.creation.api.SceneGenerationMode

internal suspend fun syncSceneCandidates(
  scope: CoroutineScope,
  state: State<ChatUiState>,
  holder: SceneCandidateStateHolder,
) {
  // A missing workspace, draft or scene list launches nothing.
  state.value.workspace?.draft?.scenes.orEmpty().forEach { scene ->
    scope.launch {
      holder.restore(
        scene.id,
        if (scene.generationMode == SceneGenerationMode.IMAGE_TO_VIDEO) SceneCandidateKind.CLIP else SceneCandidateKind.STILL,
      )
    }
  }
}
