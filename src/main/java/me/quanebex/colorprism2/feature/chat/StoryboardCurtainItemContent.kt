/*
 * Renders one row of a lazy storyboard list. The class holds the list-wide inputs: the scene list,
 * a shared selection list, per-scene preview and candidate state maps, and callbacks that take a
 * scene. The list calls invoke once per item index. invoke looks up the scene, decides whether it
 * is checked and whether it may still be selected, and passes everything to SceneCurtainItem. Each
 * scene-taking callback is bound to this row's scene.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.SceneId

/**
 * selectedSceneIds is the same list the caller observes, so toggling it here updates every row
 * that reads it. selectionMode is read through .value inside invoke, so a change to it recomposes
 * the row.
 */
internal class StoryboardCurtainItemContent(
    private val items: List<DraftScene>,
    private val selectedSceneIds: SnapshotStateList<String>,
    private val originalAudioSceneIds: HashSet<String>,
    private val draft: DraftRevision,
    private val assetsById: Map<String, ProjectAsset>,
    private val catalogStoryId: String,
    private val thumbnailLoader: StoryboardThumbnailLoader,
    private val editingEnabled: Boolean,
    private val highlightedSceneIds: Set<SceneId>,
    private val onEditAssets: (DraftScene) -> Unit,
    private val onEditScene: (DraftScene) -> Unit,
    private val onDeleteScene: (DraftScene) -> Unit,
    private val onMoveScene: (DraftScene, Int) -> Unit,
    private val onReference: (DraftScene) -> Unit,
    private val onRequestDirectorEdit: (DraftScene) -> Unit,
    private val previewStates: Map<String, ScenePreviewUiState>,
    private val previewEnabled: Boolean,
    private val previewThumbnailLoader: PreviewThumbnailLoader,
    private val onRequestPreview: (DraftScene) -> Unit,
    private val onAuthorizePreview: (DraftScene) -> Unit,
    private val onAdoptPreview: (DraftScene) -> Unit,
    private val candidateStates: Map<String, SceneCandidateUiState>,
    private val candidateEnabled: Boolean,
    private val onSelectCandidate: (DraftScene, String) -> Unit,
    private val onRedoCandidate: (DraftScene) -> Unit,
    private val selectionMode: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or the lookup throws. The sceneCount passed below
        // comes from draft.scenes, not from items.
        val scene = items[index]
        val checked = scene.id.value in selectedSceneIds
        // One extra slot counts when this scene or any selected scene is an original-audio scene.
        val nextSelectedVideo =
            selectedSceneIds.size + 1 +
                (if (originalAudioSceneIds.any { it == scene.id.value || it in selectedSceneIds }) 1 else 0)

        // A row stays selectable while already checked, so it can always be unchecked; otherwise
        // the projected count must be at most 20. For example, 18 selected with no original-audio
        // scene gives 19, which is allowed. 19 selected where this or a selected scene has
        // original audio gives 21, which is refused.
        SceneCurtainItem(
            index = index,
            sceneCount = draft.scenes.size,
            scene = scene,
            assetsById = assetsById,
            catalogStoryId = catalogStoryId,
            thumbnailLoader = thumbnailLoader,
            editingEnabled = editingEnabled,
            selectionMode = selectionMode.value,
            checked = checked,
            selectedVideoCount = selectedSceneIds.size,
            selectableVideo = checked || nextSelectedVideo <= 20,
            highlighted = scene.id in highlightedSceneIds,
            selectionAction = remember(selectedSceneIds, originalAudioSceneIds, draft, scene) {
                {
                    // The toggle is remembered against the selection list, the original-audio set,
                    // the draft and the scene, so a change to any of them builds a new lambda.
                    val id = scene.id.value
                    // add only runs when the id is absent, so a toggle never stores a duplicate
                    // id.
                    if (id in selectedSceneIds) selectedSceneIds.remove(id) else selectedSceneIds.add(id)
                }
            },
            onEditAssets = remember(onEditAssets, scene) { { onEditAssets(scene) } },
            onEditScene = remember(onEditScene, scene) { { onEditScene(scene) } },
            onDeleteScene = remember(onDeleteScene, scene) { { onDeleteScene(scene) } },
            onMoveScene = remember(onMoveScene, scene) { { offset: Int -> onMoveScene(scene, offset) } },
            onReference = remember(onReference, scene) { { onReference(scene) } },
            onRequestDirectorEdit = remember(onRequestDirectorEdit, scene) { { onRequestDirectorEdit(scene) } },
            previewState = previewStates[scene.id.value] ?: ScenePreviewUiState.Idle,
            previewEnabled = previewEnabled,
            previewThumbnailLoader = previewThumbnailLoader,
            onRequestPreview = remember(onRequestPreview, scene) { { onRequestPreview(scene) } },
            onAuthorizePreview = remember(onAuthorizePreview, scene) { { onAuthorizePreview(scene) } },
            onAdoptPreview = remember(onAdoptPreview, scene) { { onAdoptPreview(scene) } },
            candidateState = candidateStates[scene.id.value] ?: SceneCandidateUiState.Idle,
            candidateEnabled = candidateEnabled,
            onSelectCandidate = remember(onSelectCandidate, scene) {
                { candidate: String -> onSelectCandidate(scene, candidate) }
            },
            onRedoCandidate = remember(onRedoCandidate, scene) { { onRedoCandidate(scene) } },
        )
    }
}
