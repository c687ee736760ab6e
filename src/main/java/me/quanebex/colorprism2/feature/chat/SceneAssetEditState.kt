package me.quanebex.colorprism2.feature.chat

import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneProviderInputMode
import me.quanebex.colorprism2.creation.api.SceneSourceMode

/**
 * Scene asset edit state, anchored to the original scene and its base revision.
 * The provider input mode defaults to the scene's own.
 */
data class SceneAssetEditState(
  val scene: DraftScene,
  val baseRevision: Long,
  val selectedAssetIds: List<ProjectAssetId>,
  val sourceRanges: Map<ProjectAssetId, SceneSourceRangeInput>,
  val sourceMode: SceneSourceMode,
  val generationMode: SceneGenerationMode,
  val providerInputMode: SceneProviderInputMode? = scene.providerInputMode,
  val isSubmitting: Boolean = false,
  val failure: CreationFailure? = null,
  val validation: SceneAssetEditValidation? = null,
  val clientOperationId: ClientOperationId? = null,
)
