/*
 * Selects a candidate for a scene against the draft's revision, then refreshes the project and
 * shows the new workspace only when its draft is at the revision the selection returned.
 */
package me.quanebex.colorprism2.feature.chat

import java.util.UUID
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.ProjectId

internal suspend fun selectAndRefreshCandidate(
  holder: SceneCandidateStateHolder,
  scene: DraftScene,
  candidateId: String,
  draft: DraftRevision,
  repository: CreationRepository,
  projectId: String,
  viewModel: ChatViewModel,
) {
  // Each call gets a new random operation id; a null from select ends the call with no refresh.
  val revision = holder.select(
    sceneId = scene.id.value,
    candidateId = candidateId,
    expectedRevision = draft.revision,
    clientOperationId = "candidate-select-${UUID.randomUUID()}",
  ) ?: return
  // A failed refresh is dropped and the view model keeps its current workspace.
  when (val result = repository.refresh(ProjectId(projectId))) {
    is CreationResult.Success -> {
      val workspace = result.value
      // Only apply the refreshed workspace if it still matches the selected revision
      if (workspace.draft?.revision == revision) viewModel.onWorkspace(workspace)
    }
    is CreationResult.Failure -> Unit
  }
}
