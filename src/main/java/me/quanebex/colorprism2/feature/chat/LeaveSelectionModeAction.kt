/*
 * Hands three shared selection-state objects to leaveSelectionMode each time this no-argument
 * action runs.
 */
package me.quanebex.colorprism2.feature.chat

internal class LeaveSelectionModeAction(
    private val selectedSceneIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val deleteConfirmationVisible: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    /**
     * These are Compose snapshot state, so any change leaveSelectionMode makes to them is seen by
     * Compose readers of the same objects.
     */
    override fun invoke() {
        leaveSelectionMode(
            selectedSceneIds = selectedSceneIds,
            selectionMode = selectionMode,
            deleteConfirmationVisible = deleteConfirmationVisible
        )
    }
}
