/*
 * Renders one row of the audio settings list inside a lazy list. Each row shows the scene label,
 * the scene's duration and a switch. The switch reads from the shared UI state whether the draft
 * keeps that scene's original audio. Toggling it routes the change through the holder via
 * updateOriginalAudio.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import me.quanebex.colorprism2.creation.api.AudioSceneSource
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest

/**
 * Bundles the rows, the current UI state and the holder so the lazy list can call this object once
 * per index. The same editingEnabled flag gates every row's switch.
 */
internal class AudioSettingsDialogItemContent(
    private val items: List<AudioSceneSource>,
    private val state: State<AudioSettingsUiState>,
    private val holder: AudioSettingsStateHolder,
    private val editingEnabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, because items[index] throws otherwise.
        val source = items[index]
        // The switch is on when the draft keeps this scene's original audio.
        val keep = state.value.draft.originalAudio.any {
            it.sceneId == source.sceneId && it.mode == OriginalAudioModeRequest.KEEP
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("${source.sceneId} · 原片声音", style = MaterialTheme.typography.bodyMedium)
                Text(
                    text = source.durationMillis?.let { "${it / 1_000.0} 秒" } ?: "视频时长未知",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Toggling passes on the raw scene id value and the new checked value. The switch then
            // reflects whatever the draft holds on the next read of state.
            Switch(
                checked = keep,
                enabled = editingEnabled,
                onCheckedChange = { useOriginalAudio ->
                    updateOriginalAudio(holder, source.sceneId.value, useOriginalAudio)
                },
            )
        }
    }
}
