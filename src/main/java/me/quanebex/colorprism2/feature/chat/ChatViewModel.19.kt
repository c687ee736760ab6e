package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.CoroutineScope
import me.quanebex.colorprism2.creation.api.CapabilityRepository
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.MessageReference
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneBindingRole
import me.quanebex.colorprism2.creation.api.isSupportedSceneMode

class ChatViewModel(
    private val projectId: ProjectId,
    private val repository: CreationRepository,
    private val clientOperationIdFactory: () -> ClientOperationId,
    private val composerDraftStore: ComposerDraftStore,
    private val persistenceScope: CoroutineScope,
    private val initialRevision: Long,
    private val capabilityRepository: CapabilityRepository,
    private val capabilityRefreshMaxAttempts: Int,
    private val capabilityRefreshDelay: (Int) -> Long,
    private val planningRefreshDelay: (Int) -> Long,
    private val generationRecoveryRepository: GenerationRecoveryRepository,
    private val generationPollDelay: (Int) -> Long,
    private val workspaceSyncDelay: (Int) -> Long
) {
    /**
     * Turns the edited asset selection of a scene into draft operations:
     * removals, additions, a mode change and, when only the order changed, a reorder.
     */
    private fun operations(state: SceneAssetEditState): List<DraftOperation> {
        // Set for membership checks only; selectedAssetIds keeps the user's order, which drives
        // additions and the reorder.
        val selected = state.selectedAssetIds.toSet()
        val bindingsByAsset = state.scene.bindings.associateBy { it.assetId }
        // A kept asset whose source range changed is removed here and added again below, so a
        // range change becomes a removal plus a new binding.
        val removes = state.scene.bindings
            .filterNot { binding ->
                binding.assetId in selected &&
                    state.sourceRanges[binding.assetId] == SceneSourceRangeInput(
                        binding.sourceInMillis,
                        binding.sourceOutMillis
                    )
            }
            .map { binding -> DraftOperation.RemoveBinding(bindingId = binding.id) }
        // Whether a kept binding already holds the primary visual role.
        var role = state.scene.bindings.any {
            it.assetId in selected && it.role == SceneBindingRole.PRIMARY_VISUAL.wireValue
        }
        // Skips selected assets already bound with the same range; an asset missing from
        // sourceRanges is treated as the whole asset (null, null).
        val adds = state.selectedAssetIds.mapNotNull { assetId ->
            val existing = bindingsByAsset[assetId]
            val range = state.sourceRanges[assetId] ?: SceneSourceRangeInput(null, null)
            if (existing != null && range == SceneSourceRangeInput(existing.sourceInMillis, existing.sourceOutMillis)) {
                return@mapNotNull null
            }
            // Keep a known existing role; otherwise the first new asset becomes the primary visual.
            val bindingRole = existing?.let { binding ->
                SceneBindingRole.entries.firstOrNull { it.wireValue == binding.role }
            } ?: if (role) {
                SceneBindingRole.SUPPORTING_VISUAL
            } else {
                role = true
                SceneBindingRole.PRIMARY_VISUAL
            }
            // A re-added binding that was primary still counts, so no later new asset also becomes
            // primary.
            if (bindingRole == SceneBindingRole.PRIMARY_VISUAL) role = true
            DraftOperation.AddBinding(
                sceneId = state.scene.id,
                assetId = assetId,
                role = bindingRole,
                sourceInMillis = range.sourceInMillis,
                sourceOutMillis = range.sourceOutMillis
            )
        }
        val modes = if (
            state.sourceMode == state.scene.sourceMode &&
            state.generationMode == state.scene.generationMode &&
            state.providerInputMode == state.scene.providerInputMode
        ) emptyList() else listOf(
            DraftOperation.SetSceneMode(
                sceneId = state.scene.id,
                sourceMode = state.sourceMode,
                generationMode = state.generationMode,
                providerInputMode = state.providerInputMode
            )
        )
        // A reorder is emitted only when nothing was added or removed, every binding is still
        // selected and the order actually differs from this id order.
        val currentOrder = state.scene.bindings.sortedBy { it.id }.map { it.id }
        val desiredOrder = state.selectedAssetIds.mapNotNull { assetId ->
            bindingsByAsset[assetId]?.id
        }
        val order = if (
            removes.isNotEmpty() ||
            adds.isNotEmpty() ||
            desiredOrder.size != currentOrder.size ||
            desiredOrder == currentOrder
        ) emptyList() else listOf(
            DraftOperation.ReorderBindings(sceneId = state.scene.id, bindingIds = desiredOrder)
        )
        // Removals come first, so a re-ranged binding is dropped before its replacement is added.
        return removes + adds + modes + order
    }

    /** Returns the first problem with the edited selection, or null when it can be applied. */
    private fun validate(
        state: SceneAssetEditState,
        assets: List<ProjectAsset>
    ): SceneAssetEditValidation? {
        // Duplicates count once. With 8 bound assets, keeping 7 through removals alone passes;
        // selecting 6 over 4 bound assets is rejected.
        if (state.selectedAssetIds.distinct().size > 5) {
            val operations = operations(state)
            // An over-limit selection is still allowed when it only shrinks the scene.
            val removesOnly = state.selectedAssetIds.distinct().size < state.scene.bindings.size &&
                operations.isNotEmpty() &&
                operations.all { it is DraftOperation.RemoveBinding }
            if (!removesOnly) return SceneAssetEditValidation.TOO_MANY_ASSETS
        }
        // An unsupported mode pair is reported as ASSET_UNAVAILABLE; there is no separate mode
        // result.
        if (!isSupportedSceneMode(state.sourceMode, state.generationMode)) {
            return SceneAssetEditValidation.ASSET_UNAVAILABLE
        }
        val byId = assets.associateBy { it.id }
        // Reports the first failing asset in selection order; null means every selected asset
        // passed.
        return state.selectedAssetIds.firstNotNullOfOrNull { assetId ->
            val asset = byId[assetId] ?: return@firstNotNullOfOrNull SceneAssetEditValidation.ASSET_UNAVAILABLE
            when {
                asset.ingestStatus != ProjectAssetIngestStatus.READY ||
                    asset.mediaType == ProjectAssetMediaType.UNKNOWN ->
                    SceneAssetEditValidation.ASSET_UNAVAILABLE
                else -> {
                    // Both ends null means the whole asset, and one end alone is invalid. A set
                    // range needs a video with positive duration and 0 <= in < out <= duration:
                    // 2000..10000 fits a 10000 ms clip, 2000..10001 does not.
                    val range = state.sourceRanges[assetId] ?: SceneSourceRangeInput(null, null)
                    when {
                        (range.sourceInMillis == null) != (range.sourceOutMillis == null) ->
                            SceneAssetEditValidation.INVALID_SOURCE_RANGE
                        range.sourceInMillis == null || range.sourceOutMillis == null -> null
                        asset.mediaType != ProjectAssetMediaType.VIDEO ||
                            asset.durationMillis == null ||
                            asset.durationMillis <= 0L ||
                            range.sourceInMillis < 0L ||
                            range.sourceInMillis >= range.sourceOutMillis ||
                            range.sourceOutMillis > asset.durationMillis ->
                            SceneAssetEditValidation.INVALID_SOURCE_RANGE
                        else -> null
                    }
                }
            }
        }
    }

    private data class PendingMessageOperation(
        val text: String,
        val references: List<MessageReference>,
        val expectedRevision: Long,
        val allowAgentOverrideUserEdits: Boolean,
        val clientOperationId: ClientOperationId
    )

    private companion object
}
