/*
 * Adopts the draft's revision for the scene in the preview holder, and only if adoption succeeds
 * it refreshes the project and hands the new workspace to the view model and then to the holder.
 */
package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.ProjectId

internal suspend fun adoptAndSynchronizeRevision(
  holder: PreviewStateHolder,
  scene: DraftScene,
  draft: DraftRevision,
  repository: CreationRepository,
  projectId: String,
  viewModel: ChatViewModel,
) {
  // A false result from adopt ends the call with no refresh.
  if (!holder.adopt(scene.id.value, draft.revision)) return
  when (val result = repository.refresh(ProjectId(projectId))) {
    is CreationResult.Success -> {
      val workspace = result.value
      viewModel.onWorkspace(workspace)
      // Runs after onWorkspace; the draft passed on may be null.
      holder.synchronizeRevision(workspace.draft)
    }
    is CreationResult.Failure -> Unit
  }
}
