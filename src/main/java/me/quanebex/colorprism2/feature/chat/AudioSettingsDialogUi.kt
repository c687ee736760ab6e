/*
 * Renders a dialog for editing a draft's audio output settings (per-scene original audio, a
 * background track from a catalog, ducking and the track failure policy) and submits them as a new
 * draft revision. The draft's scenes are first joined with project assets into AudioSceneSource
 * rows, which decide which scenes may keep their original sound. An AudioSettingsStateHolder owns
 * the editable copy and the submit phase. It is rebuilt whenever the draft revision, its output
 * settings, the sources or the catalog change. Each chip reads the holder's state and calls a
 * small helper that copies the current draft with one field changed and hands it back through
 * updateDraft. Saving launches the holder's submit with the caller's suspend function.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.AudioDuckingRequest
import me.quanebex.colorprism2.creation.api.AudioFailurePolicyRequest
import me.quanebex.colorprism2.creation.api.AudioSceneSource
import me.quanebex.colorprism2.creation.api.BgmId
import me.quanebex.colorprism2.creation.api.BgmLoopModeRequest
import me.quanebex.colorprism2.creation.api.BgmSettingRequest
import me.quanebex.colorprism2.creation.api.BgmSourceRequest
import me.quanebex.colorprism2.creation.api.BgmTrack
import me.quanebex.colorprism2.creation.api.ClientOperationId
import me.quanebex.colorprism2.creation.api.CommandReceipt
import me.quanebex.colorprism2.creation.api.CreationAction
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftRevision
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest
import me.quanebex.colorprism2.creation.api.OriginalAudioSettingRequest
import me.quanebex.colorprism2.creation.api.ProjectAsset
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneBindingRole
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneSourceMode

/**
 * Controls are disabled while the holder is submitting or while draftMutation is write-locked.
 * catalogLoading and catalogError only add status text under the background music section.
 * onRetryDraftSync is offered only when draftMutation reports SyncFailed.
 */
@Composable
fun AudioSettingsDialog(
    projectId: ProjectId,
    draft: DraftRevision,
    projectAssets: List<ProjectAsset>,
    bgmCatalog: List<BgmTrack>,
    catalogLoading: Boolean,
    catalogError: String?,
    draftMutation: DraftMutationState,
    onDismiss: () -> Unit,
    submit: suspend (CreationAction.CreateDraftRevision) -> CreationResult<CommandReceipt>,
    onRetryDraftSync: () -> Unit,
    onSaved: () -> Unit,
) {
    // Recomputed only when the draft or the asset list changes, so scene eligibility always
    // matches the assets it was derived from.
    val sources = remember(draft, projectAssets) { draft.toAudioSceneSources(projectAssets) }
    // Any change to these keys builds a fresh holder seeded from draft.outputSettings.audio, so
    // unsaved chip choices are replaced by the incoming draft's audio.
    val stateHolder = remember(draft.revision, draft.outputSettings, sources, bgmCatalog) {
        // The operation id embeds the captured draft revision and System.nanoTime() at the moment
        // the factory runs. For example, revision 7 yields audio-7-<nanos>, so ids made at
        // different moments differ.
        AudioSettingsStateHolder(
            projectId = projectId.value,
            initialRevision = draft.revision,
            initialSettings = draft.outputSettings.audio,
            sceneSources = sources,
            bgmCatalog = bgmCatalog,
            clientOperationIdFactory = {
                ClientOperationId("audio-${draft.revision}-${System.nanoTime()}")
            },
        )
    }
    // Collected with lifecycle awareness, so every phase, issue or draft change in the holder
    // recomposes the dialog while the owner is started.
    val state by stateHolder.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Both the local submit phase and the external write lock from isWriteLocked must be clear for
    // any chip or the save button to respond.
    val busy = state.phase == AudioSettingsPhase.SUBMITTING
    val enabled = !busy && !draftMutation.isWriteLocked()

    // Outside dismissal is ignored during SUBMITTING, so the dialog stays open until submit
    // returns; the cancel button is likewise disabled while busy.
    AlertDialog(
        onDismissRequest = { if (state.phase != AudioSettingsPhase.SUBMITTING) onDismiss() },
        confirmButton = {
            Button(
                enabled = enabled &&
                    (state.phase == AudioSettingsPhase.EDITING || state.phase == AudioSettingsPhase.FAILED),
                onClick = {
                    scope.launch { saveAudioSettings(stateHolder, submit = submit, onSaved = onSaved) }
                },
            ) {
                // busy is checked before the write lock, so a submit in flight shows the saving
                // label even if the draft is also locked.
                Text(
                    when {
                        busy -> "保存中"
                        draftMutation.isWriteLocked() -> "等待同步"
                        else -> "保存"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text("取消") }
        },
        title = { Text("声音设置") },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shows state.baseRevision, the revision the holder was built against.
                item {
                    Text(
                        "声音会随当前草稿 Revision ${state.baseRevision} 保存。生成前仍可继续修改。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                item { Text("原声", style = MaterialTheme.typography.titleSmall) }
                // Only scenes passing the eligibility check get a toggle, so ineligible scenes can
                // never be given a KEEP entry from this dialog.
                val eligibleSources = sources.filter { it.isEligibleForOriginalAudio() }
                if (eligibleSources.isEmpty()) {
                    item { Text("当前没有可保存原声的视频改造分镜。", style = MaterialTheme.typography.bodySmall) }
                } else {
                    // Rows are keyed by sceneId. A scene counts as kept only if the draft has a
                    // KEEP entry for its id; no entry means muted. Tapping flips that state
                    // through updateOriginalAudio.
                    items(eligibleSources, key = { it.sceneId }) { source ->
                        val keepOriginal = state.draft.originalAudio.any {
                            it.sceneId == source.sceneId && it.mode == OriginalAudioModeRequest.KEEP
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Shows at most the first 12 characters of the scene id as the row
                            // label.
                            Text(source.sceneId.value.take(12), modifier = Modifier.weight(1f))
                            FilterChip(
                                selected = keepOriginal,
                                onClick = {
                                    updateOriginalAudio(stateHolder, source.sceneId.value, !keepOriginal)
                                },
                                label = { Text(if (keepOriginal) "保留" else "静音") },
                                enabled = enabled,
                            )
                        }
                    }
                }

                item { Text("BGM", style = MaterialTheme.typography.titleSmall) }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Selected when the draft has no bgm; choosing it also resets ducking
                            // and failure policy inside updateBgm.
                            FilterChip(
                                selected = state.draft.bgm == null,
                                onClick = { updateBgm(stateHolder, null) },
                                label = { Text("无 BGM") },
                                enabled = enabled,
                            )
                            if (catalogLoading) {
                                Text("正在加载目录…", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        if (catalogError != null) {
                            Text(
                                catalogError,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Tracks failing isSelectable are hidden. Selection compares ids, so a
                        // draft bgm whose id is not among the shown tracks leaves every track chip
                        // unselected.
                        bgmCatalog
                            .filter { it.isSelectable }
                            .forEach { track ->
                                val selectedBgmId = state.draft.bgm?.id
                                val selected = selectedBgmId == track.id
                                // Duration is shown in whole seconds by integer division, e.g.
                                // 95_400 ms shows as 95s.
                                FilterChip(
                                    selected = selected,
                                    onClick = { updateBgm(stateHolder, track) },
                                    label = {
                                        Text(
                                            "${track.title} · ${track.durationMillis / 1_000}s",
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    },
                                    enabled = enabled,
                                )
                            }
                    }
                }

                item { Text("避让", style = MaterialTheme.typography.titleSmall) }
                item {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        FilterChip(
                            selected = state.draft.ducking is AudioDuckingRequest.None,
                            onClick = {
                                updateDucking(stateHolder, AudioDuckingRequest.None)
                            },
                            label = { Text("不避让") },
                            enabled = enabled,
                        )
                        // Automatic ducking can be chosen only when a bgm is set and at least one
                        // scene keeps original audio. It is sent with the fixed arguments -18.0,
                        // 100L and 300L. Muting scenes later does not reset an already chosen
                        // Automatic value; only clearing the bgm resets ducking to None.
                        FilterChip(
                            selected = state.draft.ducking is AudioDuckingRequest.Automatic,
                            onClick = {
                                updateDucking(stateHolder, AudioDuckingRequest.Automatic(-18.0, 100L, 300L))
                            },
                            label = { Text("通话自动") },
                            enabled = enabled &&
                                state.draft.bgm != null &&
                                state.draft.originalAudio.any { it.mode == OriginalAudioModeRequest.KEEP },
                        )
                    }
                }

                // The failure policy row appears only while a bgm is chosen; with no bgm,
                // updateBgm forces FAIL_OUTPUT.
                if (state.draft.bgm != null) {
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "BGM 失败时",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // Selection is decided by the policy's name string matching the
                            // constant's spelling.
                            FilterChip(
                                selected = state.draft.failurePolicy.name == "FAIL_OUTPUT",
                                onClick = {
                                    updateFailurePolicy(
                                        stateHolder,
                                        AudioFailurePolicyRequest.FAIL_OUTPUT,
                                    )
                                },
                                label = { Text("终止成片") },
                                enabled = enabled,
                            )
                            FilterChip(
                                selected = state.draft.failurePolicy.name == "DROP_OPTIONAL_BGM",
                                onClick = {
                                    updateFailurePolicy(
                                        stateHolder,
                                        AudioFailurePolicyRequest.DROP_OPTIONAL_BGM,
                                    )
                                },
                                label = { Text("移除 BGM") },
                                enabled = enabled,
                            )
                        }
                    }
                }

                // Holder issues are joined into one error line. Each field maps to a label by
                // prefix, so several issues in the same area repeat the same label.
                if (state.issues.isNotEmpty()) {
                    item {
                        Text(
                            state.issues.joinToString("；") { it.field.toAudioIssueLabel() },
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // Shows the submit failure held in state, mapped to a short message.
                state.failure?.let { failure ->
                    item {
                        Text(
                            failure.toAudioFailureLabel(),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
                // Shown when the server kept the change but the local draft did not refresh. The
                // retry button has no enabled condition, so it works even while busy or locked.
                if (draftMutation is DraftMutationState.SyncFailed) {
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "声音设置已在服务端保存，本地分镜尚未同步。",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                            TextButton(onClick = onRetryDraftSync) {
                                Text("重试同步")
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * For each scene, picks the PRIMARY_VISUAL binding when exactly one exists, otherwise the scene's
 * only binding of any role. Two primaries, or several bindings without a single primary, leave the
 * binding null. primaryAssetCount still records how many primaries there were, and the eligibility
 * check requires it to be 1.
 */
private fun DraftRevision.toAudioSceneSources(
    projectAssets: List<ProjectAsset>,
): List<AudioSceneSource> {
    // Assets are indexed by id, where a duplicate id keeps the last asset. A binding to an unknown
    // id leaves every asset-derived field null.
    val assetsById = projectAssets.associateBy { it.id }
    return scenes.map { scene ->
        val primaryBindings = scene.bindings.filter {
            // Roles are compared against the enum's wireValue because bindings carry the raw role
            // string.
            it.role == SceneBindingRole.PRIMARY_VISUAL.wireValue
        }
        val binding = primaryBindings.singleOrNull() ?: scene.bindings.singleOrNull()
        val asset = binding?.let { assetsById[it.assetId] }
        // Unset range ends default to 0 for the in point and to the asset duration for the out
        // point. For example, an untrimmed 10_000 ms clip becomes 0..10_000. With no asset, the
        // out point stays null.
        AudioSceneSource(
            sceneId = scene.id,
            sourceMode = scene.sourceMode,
            generationMode = scene.generationMode,
            primaryAssetCount = primaryBindings.size,
            mediaType = asset?.mediaType,
            ingestStatus = asset?.ingestStatus,
            hasAudio = asset?.hasAudio,
            durationMillis = asset?.durationMillis,
            sourceInMillis = binding?.sourceInMillis ?: 0L,
            sourceOutMillis = binding?.sourceOutMillis ?: asset?.durationMillis,
        )
    }
}

/**
 * All eligibility rules live in the range-aware helper below.
 */
private fun AudioSceneSource.isEligibleForOriginalAudio(): Boolean =
    isEligibleForOriginalAudioWithKnownRange()

// Requires a known duration and source range that lies inside the asset.
private fun AudioSceneSource.isEligibleForOriginalAudioWithKnownRange(): Boolean {
    // A missing duration, in point or out point rejects the scene before the other rules are
    // checked.
    val duration = durationMillis ?: return false
    val sourceIn = sourceInMillis ?: return false
    val sourceOut = sourceOutMillis ?: return false
    // Every condition must hold: an untouched original scene with exactly one primary asset, which
    // is a ready video with audio, and a range inside it. For example, in 2_000, out 8_000 and
    // duration 10_000 passes, while out 12_000, or out equal to in, fails.
    return sourceMode == SceneSourceMode.KEEP_ORIGINAL &&
        generationMode == SceneGenerationMode.NONE &&
        primaryAssetCount == 1 &&
        mediaType == ProjectAssetMediaType.VIDEO &&
        ingestStatus == ProjectAssetIngestStatus.READY &&
        hasAudio == true &&
        duration > 0L &&
        sourceIn >= 0L &&
        sourceOut > sourceIn &&
        sourceOut <= duration
}

/**
 * Any existing entry for the scene is removed first, so this path never leaves two entries for one
 * scene. Enabling appends a KEEP entry at 0.0 dB gain; disabling leaves the scene absent instead
 * of storing a mute mode.
 */
internal fun updateOriginalAudio(
    stateHolder: AudioSettingsStateHolder,
    sceneId: String,
    enabled: Boolean,
) {
    // Reads the holder's current value at tap time rather than the recomposed snapshot, so quick
    // successive taps build on the latest draft; the other update helpers do the same.
    val draft = stateHolder.state.value.draft
    val targetSceneId = SceneId(sceneId)
    val withoutScene = draft.originalAudio.filterNot { it.sceneId == targetSceneId }
    stateHolder.updateDraft(
        draft.copy(
            originalAudio = if (enabled) {
                withoutScene + OriginalAudioSettingRequest(
                    sceneId = targetSceneId,
                    mode = OriginalAudioModeRequest.KEEP,
                    gainDb = 0.0,
                )
            } else {
                withoutScene
            },
        ),
    )
}

/**
 * A track becomes a licensed-catalog setting at -12.0 dB, with no looping or fades, trimmed to its
 * full length (a 95_400 ms track gives 0..95_400). Choosing a track keeps the existing ducking and
 * failure policy. Choosing none resets them to None and FAIL_OUTPUT, so no track-specific values
 * remain without a bgm.
 */
private fun updateBgm(stateHolder: AudioSettingsStateHolder, track: BgmTrack?) {
    val draft = stateHolder.state.value.draft
    stateHolder.updateDraft(
        draft.copy(
            bgm = track?.let {
                BgmSettingRequest(
                    id = BgmId(it.id.value),
                    source = BgmSourceRequest.LICENSED_CATALOG,
                    licenseRef = it.licenseRef,
                    gainDb = -12.0,
                    loopMode = BgmLoopModeRequest.NONE,
                    trimInMillis = 0L,
                    trimOutMillis = it.durationMillis,
                    fadeInMillis = 0L,
                    fadeOutMillis = 0L,
                )
            },
            ducking = if (track == null) {
                AudioDuckingRequest.None
            } else {
                draft.ducking
            },
            failurePolicy = if (track == null) {
                AudioFailurePolicyRequest.FAIL_OUTPUT
            } else {
                draft.failurePolicy
            },
        ),
    )
}

/**
 * Replaces only ducking. Its preconditions are enforced only by the chip's enabled state.
 */
private fun updateDucking(stateHolder: AudioSettingsStateHolder, ducking: AudioDuckingRequest) {
    val draft = stateHolder.state.value.draft
    stateHolder.updateDraft(draft.copy(ducking = ducking))
}

/**
 * Replaces only the failure policy, keeping every other draft field.
 */
private fun updateFailurePolicy(
    stateHolder: AudioSettingsStateHolder,
    policy: AudioFailurePolicyRequest,
) {
    val draft = stateHolder.state.value.draft
    stateHolder.updateDraft(draft.copy(failurePolicy = policy))
}

/**
 * Matching is by prefix, so every field under bgm, ducking or original_audio shares one label per
 * area. Anything else gets the generic incomplete-settings text.
 */
private fun String.toAudioIssueLabel(): String =
    when {
        startsWith("bgm") -> "BGM 设置不可用"
        startsWith("ducking") -> "自动闪避需要可用 BGM 和原声"
        startsWith("original_audio") -> "原声素材不可用"
        else -> "声音设置不完整"
    }

/**
 * Offline and Conflict get specific guidance, and Conflict tells the user to reopen against the
 * latest revision. Every other failure falls back to a generic retry message.
 */
private fun CreationFailure.toAudioFailureLabel(): String =
    when (this) {
        CreationFailure.Offline -> "网络暂不可用，声音设置仍保留，可重试。"
        is CreationFailure.Conflict -> "草稿已被更新，请关闭后按最新 Revision 重试。"
        else -> "声音设置未保存，可重试。"
    }
