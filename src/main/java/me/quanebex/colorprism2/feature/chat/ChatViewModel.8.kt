package me.quanebex.colorprism2.feature.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import me.quanebex.colorprism2.creation.api.AudioDuckingRequest
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.DraftOperation
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.SceneId

class ChatViewModel(
    private val clientOperationIdFactory: () -> ClientOperationId,
) {
    internal val mutableState = MutableStateFlow(ChatUiState())

    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()

    suspend fun insertScene(position: Int) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        // The upper bound is inclusive, so position equal to the scene count is accepted.
        if (position !in 0..draft.scenes.size) return
        // The draft is capped at 20 scenes.
        if (draft.scenes.size >= 20) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = listOf(
                DraftOperation.InsertScene(
                    afterPosition = position,
                    title = "新分镜",
                    prompt = "",
                    dialogueText = "",
                    durationMillis = 3_000L,
                ),
            ),
        )
    }

    suspend fun deleteScene(sceneId: SceneId) {
        deleteScenes(setOf(sceneId))
    }

    suspend fun deleteScenes(sceneIds: Set<SceneId>) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        // Deleting every scene is refused, so at least one scene always remains; an empty set is a
        // no-op.
        if (sceneIds.isEmpty() || sceneIds.size >= draft.scenes.size) return
        val targetScenes = draft.scenes.filter { sceneIds.contains(it.id) }
        // Any id not found in the draft aborts the whole batch rather than deleting a subset.
        if (targetScenes.size != sceneIds.size) return
        if (targetScenes.any { it.isReadOnly }) return
        val operations = targetScenes.mapTo(mutableListOf<DraftOperation>()) { scene ->
            DraftOperation.DeleteScene(
                sceneId = scene.id,
                expectedRowVersion = null,
            )
        }
        val currentAudio = draft.outputSettings.audio
        val nextOriginalBindings = currentAudio.originalAudio
            .filterNot { sceneIds.contains(it.sceneId) }
        // The output-settings operation is added only when a deleted scene actually had
        // original-audio bindings.
        if (nextOriginalBindings.size != currentAudio.originalAudio.size) {
            // Automatic ducking is dropped once no kept original audio remains.
            val nextDucking = if (
                currentAudio.ducking is AudioDuckingRequest.Automatic &&
                nextOriginalBindings.none { it.mode == OriginalAudioModeRequest.KEEP }
            ) {
                AudioDuckingRequest.None
            } else {
                currentAudio.ducking
            }
            operations += DraftOperation.SetOutputSettings(
                settings = draft.outputSettings.copy(
                    audio = currentAudio.copy(
                        originalAudio = nextOriginalBindings,
                        ducking = nextDucking,
                    ),
                ),
            )
        }
        // The limit covers the delete operations plus the optional settings operation, e.g. 20
        // deletes that drop audio bindings make 21 operations and are rejected.
        if (operations.size > 20) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = operations,
        )
    }

    suspend fun moveScene(sceneId: SceneId, targetPosition: Int) {
        val workspace = mutableState.value.workspace ?: return
        val draft = workspace.draft ?: return
        // Unlike insertion, the target must be an existing index, so the scene count itself is out
        // of range.
        if (targetPosition !in draft.scenes.indices) return
        if (draft.scenes.none { it.id == sceneId }) return
        submitDraftMutation(
            expectedRevision = draft.revision,
            operations = listOf(
                DraftOperation.MoveScene(
                    sceneId = sceneId,
                    targetPosition = targetPosition,
                    expectedRowVersion = null,
                ),
            ),
        )
    }

    private suspend fun submitDraftMutation(
        expectedRevision: Long,
        operations: List<DraftOperation>,
    ) {
        val snapshot = mutableState.value
        val workspace = snapshot.workspace ?: return
        val draft = workspace.draft ?: return
        if (!StoryboardCurtainPolicy.canEditDraft(draft.scenes.size)) return
        // A stale expected revision, a write lock or an empty batch drops the mutation without
        // submitting.
        if (snapshot.currentRevision != expectedRevision || snapshot.draftMutation.isWriteLocked || operations.isEmpty()) return

        // A fresh id is taken for each submission.
        val clientOperationId = clientOperationIdFactory().value
        submitDraftRevision(
            CreationAction.CreateDraftRevision(
                projectId = snapshot.projectId,
                expectedRevision = expectedRevision,
                operations = operations,
                clientOperationId = clientOperationId,
            ),
        )
    }

    fun beginSceneAssetEdit(scene: DraftScene, revision: Long) {
        val snapshot = mutableState.value
        val workspace = snapshot.workspace ?: return
        val draft = workspace.draft ?: return
        if (!StoryboardCurtainPolicy.canEditDraft(draft.scenes.size)) return
        if (snapshot.draftMutation.isWriteLocked || scene.isReadOnly) return
        // The caller's revision must match both the tracked current revision and the draft's own
        // revision.
        if (revision != snapshot.currentRevision || revision != draft.revision) return
        // The scene is re-read from the draft so the edit starts from current data, not the
        // caller's copy.
        val currentScene = draft.scenes.firstOrNull { it.id == scene.id } ?: return
        mutableState.update { current ->
            current.copy(
                sceneAssetEdit = SceneAssetEditState(
                    scene = currentScene,
                    sourceRevision = revision,
                    selectedAssetIds = currentScene.bindings
                        .sortedBy { it.order }
                        .map { it.assetId }
                        .distinct(),
                    sourceRanges = currentScene.bindings.associate {
                        // associate keeps the last binding for a repeated asset id, in
                        // binding-list order rather than the sorted order used for the selection.
                        it.assetId to SceneSourceRangeInput(
                            sourceInMillis = it.sourceInMillis,
                            sourceOutMillis = it.sourceOutMillis,
                        )
                    },
                    sourceMode = currentScene.sourceMode,
                    generationMode = currentScene.generationMode,
                    providerInputMode = currentScene.providerInputMode,
                ),
            )
        }
    }

    fun toggleSceneAsset(assetId: ProjectAssetId) {
        mutableState.update { snapshot ->
            val edit = snapshot.sceneAssetEdit ?: return@update snapshot
            if (edit.isSubmitting) return@update snapshot
            val selected = edit.selectedAssetIds
            val next = when {
                // Deselecting is always allowed, even when the selection is at the limit.
                assetId in selected -> selected - assetId
                // At most 5 assets can be selected.
                selected.size >= 5 -> return@update snapshot
                else -> {
                    // An asset missing from the workspace yields null, which is not equal to true,
                    // so it is treated as ineligible.
                    val eligible = snapshot.workspace?.assets?.firstOrNull { it.id == assetId }?.let {
                        it.ingestStatus == ProjectAssetIngestStatus.READY &&
                            it.mediaType != ProjectAssetMediaType.UNKNOWN
                    } == true
                    if (!eligible) return@update snapshot
                    selected + assetId
                }
            }
            snapshot.copy(sceneAssetEdit = edit.copy(selectedAssetIds = next))
        }
    }

    fun moveSceneAsset(assetId: ProjectAssetId, targetIndex: Int): Boolean {
        var moved = false
        mutableState.update { snapshot ->
            val edit = snapshot.sceneAssetEdit ?: return@update snapshot
            if (edit.isSubmitting) return@update snapshot
            val from = edit.selectedAssetIds.indexOf(assetId)
            // indexOf returns -1 for an unselected asset, which falls outside the indices.
            if (from !in edit.selectedAssetIds.indices || targetIndex !in edit.selectedAssetIds.indices || from == targetIndex) {
                return@update snapshot
            }
            // Removing first and then inserting at the target, e.g. [a, b, c] with a moved to 2,
            // gives [b, c, a].
            val next = edit.selectedAssetIds.toMutableList().apply {
                removeAt(from)
                add(targetIndex, assetId)
            }
            moved = true
            snapshot.copy(sceneAssetEdit = edit.copy(selectedAssetIds = next))
        }
        return moved
    }

    fun setSceneAssetSourceRange(
        assetId: ProjectAssetId,
        sourceInMillis: Long?,
        sourceOutMillis: Long?,
    ): Boolean {
        val snapshot = mutableState.value
        val edit = snapshot.sceneAssetEdit ?: return false
        val asset = snapshot.workspace?.assets?.firstOrNull { it.id == assetId } ?: return false
        if (edit.isSubmitting || assetId !in edit.selectedAssetIds) return false
        // Source ranges apply only to ready video assets with a known positive duration.
        if (asset.mediaType != ProjectAssetMediaType.VIDEO || asset.ingestStatus != ProjectAssetIngestStatus.READY) return false
        val durationMillis = asset.durationMillis
        if (durationMillis == null || durationMillis <= 0L) return false
        // The edit state is checked again inside the update because it may change after the
        // earlier read.
        mutableState.update { current ->
            val edit = current.sceneAssetEdit ?: return@update current
            if (edit.isSubmitting || assetId !in edit.selectedAssetIds) return@update current
            current.copy(
                sceneAssetEdit = edit.copy(
                    sourceRanges = edit.sourceRanges + (assetId to SceneSourceRangeInput(sourceInMillis, sourceOutMillis)),
                ),
            )
        }
        return true
    }

}
