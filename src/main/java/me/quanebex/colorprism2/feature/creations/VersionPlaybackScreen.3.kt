package me.quanebex.colorprism2.feature.creations

import android.os.Build
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt
import me.quanebex.colorprism2.creation.api.VersionExportReceipt
import me.quanebex.colorprism2.ui.component.LightDrop
import me.quanebex.colorprism2.ui.component.LightDropPose

// Scrollable body of the playback screen: player, save/continue actions, critique and advanced editing.
@Composable
internal fun VersionPlaybackScreenContent(
    versionNumber: Int?,
    version: CreationVersion,
    labelColor: Color,
    headline: String,
    holder: VersionCritiqueStateHolder,
    scope: CoroutineScope,
    critiqueState: State<VersionCritiqueUiState>,
    advancedState: MutableState<Boolean>,
    cutHolder: CutRevisionStateHolder,
    messageState: MutableState<String?>,
    editDurationMs: Long,
    trimStart: MutableState<Long>,
    trimEnd: MutableState<Long>,
    editHolder: VersionEditStateHolder,
    continueHolder: VersionContinueStateHolder,
    onContinue: (CreationVersion) -> Unit,
    player: ExoPlayer,
    playbackState: State<PlaybackUiState>,
    busyState: MutableState<Boolean>,
    resumeState: MutableState<Boolean>,
    playback: PlaybackStateHolder,
    accentColor: Color,
    secondaryColor: Color,
    positionState: MutableState<Long>,
    playingState: MutableState<Boolean>,
    exportState: State<VersionExportUiState>,
    exportHolder: VersionExportStateHolder,
    continueState: State<VersionContinueUiState>,
    onShare: (VersionExportReceipt) -> Unit,
    feedbackState: State<GenerationFeedbackUiState>,
    cutState: State<CutRevisionUiState>,
    editState: State<VersionEditUiState>,
    innerPadding: PaddingValues,
    onRetryPlayback: () -> Unit,
    onLaunchSafDestination: (VersionExportDestinationPrompt) -> Unit,
    onStartExport: () -> Unit,
) {
    // innerPadding is applied outside the scroll so the content never slides under the scaffold's
    // bars. The horizontal and vertical padding sits inside the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LightDrop(LightDropPose.DONE, Modifier.size(52.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("本次创作已完成", style = MaterialTheme.typography.titleMedium)
                Text(
                    "可以保存、继续修改，或看看 ColorPrism 的点评。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // versionNumber may be null; toDisplayVersion also receives the version id for that case.
        Text(
            "YOUR FILM / VERSION " + toDisplayVersion(versionNumber, version.id),
            color = labelColor,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 2.sp,
            ),
        )
        Text(
            headline,
            style = MaterialTheme.typography.headlineSmall.copy(
                fontSize = 30.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 42.sp,
            ),
        )
        // The player area is fixed at 16:9 on black, with RESIZE_MODE_FIT letterboxing other
        // aspect ratios. The test tag lets UI tests locate the player.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .testTag("version_player"),
            contentAlignment = Alignment.Center,
        ) {
            // The factory runs only once per view, so the update block reattaches the player on
            // every recomposition; without it a replaced ExoPlayer instance would never reach the
            // existing PlayerView. The built-in controller stays off because the row below
            // supplies play, pause and seeking.
            AndroidView(
                factory = { viewContext ->
                    val view = PlayerView(viewContext)
                    view.layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    view.player = player
                    view.useController = false
                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    view
                },
                modifier = Modifier.fillMaxSize(),
                update = {
                    it.player = player
                    it.useController = false
                },
            )
            // The spinner covers both the player's own loading and work this screen marks as busy.
            // It can appear together with the message overlay.
            if (playbackState.value.isLoading || busyState.value) {
                CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color.White)
            }
            // A screen-level message takes priority over the playback failure text. Either one
            // shows the same retry button over the player.
            val message = messageState.value ?: toPlaybackMessage(playbackState.value.failure)
            if (message != null) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(message, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                    FilledTonalButton(onClick = onRetryPlayback) {
                        Text("重试")
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Playback can be toggled only once the playback state holds access. The icon follows
            // playingState, not the player directly.
            IconButton(
                onClick = { toggleVersionPlayback(player) },
                enabled = playbackState.value.access != null,
            ) {
                Icon(
                    if (playingState.value) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    contentDescription = if (playingState.value) "暂停作品" else "播放作品",
                )
            }
            // While dragging, each change updates the shown position and seeks the player directly
            // so the frame follows the thumb. On release, the current playing flag is stored in
            // resumeState before the final position goes to the playback holder. Fractional
            // milliseconds are truncated by toLong.
            Slider(
                value = displayPlaybackPosition(positionState.value, version.durationMs),
                onValueChange = {
                    positionState.value = it.toLong()
                    player.seekTo(it.toLong())
                },
                modifier = Modifier.weight(1f),
                valueRange = 0f..version.durationMs.coerceAtLeast(1f),
                onValueChangeFinished = {
                    resumeState.value = playingState.value
                    playback.seekTo(positionState.value)
                },
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = secondaryColor,
                ),
            )
            // The time label uses the same clamped position as the slider so the two always agree.
            Text(
                toDurationLabel(displayPlaybackPosition(positionState.value, version.durationMs)) +
                    " / " + toDurationLabel(version.durationMs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        ExportStatus(exportState.value)
        if (exportState.value.phase == VersionExportPhase.SAVING) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // In NEEDS_DESTINATION, a tap hands the prompt to the SAF launcher instead of starting
            // an export. If the prompt is null, the tap does nothing. Saving is disabled while
            // playback access is missing and during SAVING or SAVED, so a saved version cannot be
            // exported again from this button.
            Button(
                onClick = {
                    if (exportState.value.phase == VersionExportPhase.NEEDS_DESTINATION) {
                        val prompt = exportState.value.prompt
                        if (prompt != null) {
                            onLaunchSafDestination(prompt)
                        }
                    } else {
                        onStartExport()
                    }
                },
                modifier = Modifier.weight(1f).testTag("version_save"),
                enabled = playbackState.value.access != null &&
                    exportState.value.phase != VersionExportPhase.SAVING &&
                    exportState.value.phase != VersionExportPhase.SAVED,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    contentColor = MaterialTheme.colorScheme.surface,
                    disabledContainerColor = secondaryColor,
                    disabledContentColor = labelColor,
                ),
            ) {
                Icon(
                    if (exportState.value.phase == VersionExportPhase.SAVED) {
                        Icons.Outlined.CheckCircle
                    } else {
                        Icons.Outlined.Download
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                // The label also depends on the device SDK level, so the same phase can read
                // differently across Android versions.
                Text(
                    exportButtonLabel(exportState.value.phase, Build.VERSION.SDK_INT),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            // submit may return null, and onContinue then never runs. The button is disabled
            // during SUBMITTING so a second tap cannot send a duplicate request. The advanced
            // panel further down calls the same submit path.
            OutlinedButton(
                onClick = { scope.launch { continueHolder.submit(version)?.let(onContinue) } },
                modifier = Modifier.weight(1f).testTag("version_continue"),
                enabled = continueState.value.phase != VersionContinuePhase.SUBMITTING,
            ) {
                if (continueState.value.phase == VersionContinuePhase.SUBMITTING) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                } else {
                    Text("继续创作")
                }
            }
        }
        // Conflict failures get their own text. Any other failure falls back to the generic retry
        // message.
        continueState.value.failure?.let { failure ->
            Text(
                versionContinueConflictMessage(failure) ?: "暂时无法继续创作，请重试",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Sharing is offered only after an export has produced a receipt.
        exportState.value.receipt?.let { receipt ->
            OutlinedButton(
                onClick = { onShare(receipt) },
                modifier = Modifier.fillMaxWidth().testTag("version_share"),
            ) {
                Text("分享作品")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LightDrop(LightDropPose.INVITE, Modifier.size(38.dp))
            Text(
                "还想改哪里？可以从这个版本接着创作。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (critiqueState.value.expanded) {
            VersionCritiquePanel(
                critiqueState.value,
                holder::collapse,
                { scope.launch { holder.request() } },
                { scope.launch { holder.retry() } },
                { scope.launch { holder.requestRevision() } },
                { scope.launch { holder.resumeCheckpoint() } },
                { holder.clearCorruptCheckpoint() },
                Modifier.testTag("version_critique_panel"),
            )
        } else {
            // Expanding always happens first. A critique is requested only when none is held yet,
            // so reopening the panel reuses an existing critique instead of fetching it again. The
            // state is read when the tap happens, not when the button was composed.
            OutlinedButton(
                onClick = {
                    holder.expand()
                    if (critiqueState.value.critique == null) {
                        scope.launch { holder.request() }
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("version_critique_open"),
            ) {
                Text("查看点评")
            }
        }
        TextButton(
            onClick = { advancedState.value = !advancedState.value },
            modifier = Modifier.fillMaxWidth().testTag("version_advanced_edit_toggle"),
            colors = ButtonDefaults.textButtonColors(contentColor = labelColor),
        ) {
            Text(if (advancedState.value) "收起高级编辑" else "高级编辑")
            Icon(
                if (advancedState.value) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
            )
        }
        if (advancedState.value) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // This error belongs to the feedback state and is shown only inside the advanced
            // section, so it stays hidden while that section is collapsed.
            if (feedbackState.value.failure != null) {
                Text(
                    "暂时无法带着这个版本返回，请重试",
                    modifier = Modifier.testTag("version_feedback_error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            CutRevisionPanel(
                cutState.value,
                cutHolder::move,
                { item: CutItem, start: Long, end: Long -> cutHolder.setTrim(item.sceneId, start, end) },
                { item: CutItem, transition: CutTransition -> cutHolder.setTransition(item.sceneId, transition) },
                { scope.launch { cutHolder.undo() } },
                { scope.launch { cutHolder.reset() } },
                { scope.launch { cutHolder.preview() } },
                {
                    // The message is cleared only after submit returns, so the overlay message
                    // stays visible until the cut revision has finished.
                    scope.launch {
                        cutHolder.submit()
                        messageState.value = null
                    }
                },
                Modifier.testTag("cut_revision_panel"),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text("快速截取整片", style = MaterialTheme.typography.titleSmall)
            // The two trim callbacks keep at least 1 ms between start and end. With trimEnd at
            // 5000, dragging start to 6000 stores 4999; with trimStart at 3000, dragging end to
            // 2000 stores 3001.
            VersionEditPanel(
                editState.value,
                editDurationMs,
                trimStart.value,
                trimEnd.value,
                { trimStart.value = it.coerceAtMost(trimEnd.value - 1L) },
                { trimEnd.value = it.coerceAtLeast(trimStart.value + 1L) },
                { scope.launch { editHolder.trim(trimStart.value, trimEnd.value) } },
                {
                    // As with the cut submit, the message is cleared after undo completes, not
                    // when the button is tapped.
                    scope.launch {
                        editHolder.undo()
                        messageState.value = null
                    }
                },
                Modifier.testTag("version_edit_panel"),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            VersionContinuePanel(
                continueState.value,
                { scope.launch { continueHolder.submit(version)?.let(onContinue) } },
                Modifier.testTag("version_continue_panel"),
            )
        }
    }
}
