package me.quanebex.colorprism2.feature.creations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationVersion

private fun seekOnSliderChange(
    player: ExoPlayer,
    currentPosition: MutableState<Long>,
    value: Float,
) {
    // The Float is truncated toward zero (e.g. 1234.9 becomes 1234), and seekTo gets that same
    // truncated value.
    currentPosition.value = value.toLong()
    player.seekTo(currentPosition.value)
}

private fun checkpointPlayback(
    playback: PlaybackStateHolder,
    currentPosition: MutableState<Long>,
    savedPosition: MutableState<Long>,
    checkpointEnabled: MutableState<Boolean>,
) {
    // The saved copy is taken before the checkpoint, using the position being checkpointed.
    savedPosition.value = currentPosition.value
    playback.checkpoint(currentPosition.value, checkpointEnabled.value)
}

private fun launchContinueVersion(
    scope: kotlinx.coroutines.CoroutineScope,
    continueState: VersionContinueStateHolder,
    onContinue: (CreationVersion) -> Unit,
    version: CreationVersion,
) {
    scope.launch {
        continueState.continueFrom(version = version, onContinue = onContinue)
    }
}

private fun launchCritiqueRefresh(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.refresh()
    }
}

private fun launchCritiqueRetry(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.retry()
    }
}

private fun launchCritiqueReload(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.load(forceRefresh = true)
    }
}

private fun launchCritiqueRegenerate(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.regenerate()
    }
}

private fun toggleCritiqueOrExpand(
    critiqueState: VersionCritiqueStateHolder,
    scope: kotlinx.coroutines.CoroutineScope,
    versionCritique: State<VersionCritiqueUiState>,
) {
    // Any earlier start, quote, critique or failure counts as already triggered, so start runs at
    // most once from here and later taps only expand.
    val hasUserTriggeredCritique = versionCritique.value.hasStarted ||
            versionCritique.value.quote != null ||
            versionCritique.value.critique != null ||
            versionCritique.value.failure != null

    if (!hasUserTriggeredCritique) {
        scope.launch {
            critiqueState.start()
        }
    } else {
        // Expand is called directly, not launched, so it takes effect before this function
        // returns.
        critiqueState.expand()
    }
}

private fun launchCutLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
) {
    scope.launch {
        cutState.load()
    }
}

private fun launchCutRetry(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
) {
    scope.launch {
        cutState.retry()
    }
}

private fun launchCutReload(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
) {
    scope.launch {
        cutState.load(forceRefresh = true)
    }
}

private fun launchCutWithState(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
    current: androidx.compose.runtime.MutableState<CutDraftUiState>,
) {
    scope.launch {
        // current.value is read when the coroutine runs, not when this function is called.
        cutState.applyCut(current = current.value)
    }
}

private fun launchEditSave(
    scope: kotlinx.coroutines.CoroutineScope,
    editState: VersionEditStateHolder,
    editVisible: MutableState<Boolean>,
    effectiveVersion: MutableState<CreationVersion>,
) {
    scope.launch {
        editState.save(
            editVisible = editVisible,
            effectiveVersion = effectiveVersion,
        )
    }
}

private fun launchEditLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    editState: VersionEditStateHolder,
    editVisible: MutableState<Boolean>,
) {
    scope.launch {
        editState.load(editVisible = editVisible)
    }
}

private fun launchContinueVersionAgain(
    scope: kotlinx.coroutines.CoroutineScope,
    continueState: VersionContinueStateHolder,
    onContinue: (CreationVersion) -> Unit,
    version: CreationVersion,
) {
    scope.launch {
        continueState.continueFrom(version = version, onContinue = onContinue)
    }
}

// Positive numbers are shown as is; otherwise the id's last '-' segment, or its last 8 characters.
private fun Int?.toDisplayVersion(versionId: String): String {
  // Example: 3 with "v-a1b2" gives "3"; 0 or null with "v-a1b2" gives "a1b2". An id with no '-' is
  // returned whole, and the last 8 characters are used only when the text after the last '-' is
  // blank, as in "x-".
  return this
    ?.takeIf { it > 0 }
    ?.toString()
    ?: versionId.substringAfterLast('-').takeIf { it.isNotBlank() } ?: versionId.takeLast(8)
}
