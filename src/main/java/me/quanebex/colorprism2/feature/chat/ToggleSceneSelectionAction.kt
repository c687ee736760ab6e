/*
 * Captures a scene, its draft and the selection collections so toggleSelection runs as a
 * no-argument action.
 */
package me.quanebex.colorprism2.feature.chat

internal class ToggleSceneSelectionAction(
    private val scene: me.quanebex.colorprism2.creation.api.DraftScene,
    private val selectedSceneIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val originalAudioSceneIds: HashSet<String>,
    private val draft: me.quanebex.colorprism2.creation.api.DraftRevision
) : () -> Unit {
    /**
     * originalAudioSceneIds is a plain HashSet, unlike selectedSceneIds, so Compose does not
     * observe changes toggleSelection makes to it.
     */
    override fun invoke() {
        toggleSelection(
            selectedSceneIds = selectedSceneIds,
            originalAudioSceneIds = originalAudioSceneIds,
            draft = draft,
            scene = scene
        )
    }
}
