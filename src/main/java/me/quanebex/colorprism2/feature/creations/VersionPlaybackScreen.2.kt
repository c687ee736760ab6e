package me.quanebex.colorprism2.feature.creations

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt

internal fun requestStoryboardFeedback(
    scope: CoroutineScope,
    holder: VersionFeedbackStateHolder,
    onBackToStoryboardFeedback: () -> Unit,
) {
    scope.launch {
        // The screen navigates back only when preparation succeeds.
        if (holder.prepareFeedback()) {
            onBackToStoryboardFeedback()
        }
    }
}

internal fun checkpointPlayback(
    player: ExoPlayer,
    version: CreationVersion,
    holder: PlaybackStateHolder,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
) {
    // The holder receives exactly the values stored in the saved state.
    savedPositionMillis.value = displayPlaybackPosition(player.currentPosition, version.durationMs)
    savedPlayWhenReady.value = player.playWhenReady
    holder.checkpoint(savedPositionMillis.value, savedPlayWhenReady.value)
}

internal fun applyResumeRequest(
    player: ExoPlayer,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    request: PlaybackResumeRequest,
) {
    // The saved state mirrors the request so that a later ON_START seeks to the new position, not
    // the old one.
    savedPositionMillis.value = request.positionMillis
    savedPlayWhenReady.value = request.playWhenReady
    val timeouts = playbackHttpTimeouts(request.url)
    // Passing positionMillis here makes the new source start at that offset instead of at zero.
    player.setMediaSource(
        ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(timeouts.connectTimeoutMillis)
                .setReadTimeoutMs(timeouts.readTimeoutMillis)
                .setDefaultRequestProperties(playbackRequestHeaders(request.url))
        ).createMediaSource(
            MediaItem.Builder()
                .setUri(request.url)
                .setMimeType("video/mp4")
                .build()
        ),
        request.positionMillis,
    )
    // playWhenReady is set before prepare() so playback starts on its own once buffered, if
    // requested.
    player.playWhenReady = request.playWhenReady
    player.prepare()
}

internal fun retryPlayback(
    scope: CoroutineScope,
    refreshingPlayback: MutableState<Boolean>,
    player: ExoPlayer,
    version: CreationVersion,
    holder: PlaybackStateHolder,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    playbackMessage: MutableState<String?>,
) {
    // A retry is ignored while a refresh is in flight.
    if (refreshingPlayback.value) return

    // Position and playWhenReady are captured before the coroutine starts, so holder.start sees
    // the state from before the media source is replaced.
    checkpointPlayback(player, version, holder, savedPositionMillis, savedPlayWhenReady)
    scope.launch {
        refreshingPlayback.value = true
        playbackMessage.value = null
        // A null request leaves the current player and media untouched. The refreshing flag is
        // still cleared.
        holder.start(savedPlayWhenReady.value)?.let { request ->
            applyResumeRequest(
                player = player,
                savedPositionMillis = savedPositionMillis,
                savedPlayWhenReady = savedPlayWhenReady,
                request = request,
            )
        }
        refreshingPlayback.value = false
    }
}

private fun playerListenerEffect(
    player: ExoPlayer,
    holder: PlaybackStateHolder,
    refreshingPlayback: MutableState<Boolean>,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    version: CreationVersion,
    playbackMessage: MutableState<String?>,
    scope: CoroutineScope,
    isReady: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = PlaybackPlayerListener(
        holder = holder,
        refreshingPlayback = refreshingPlayback,
        savedPositionMillis = savedPositionMillis,
        savedPlayWhenReady = savedPlayWhenReady,
        version = version,
        playbackMessage = playbackMessage,
        scope = scope,
        player = player,
        isReady = isReady,
        isBuffering = isBuffering,
        playbackError = playbackError,
    )
    player.addListener(listener)
    return disposableEffectScope.onDispose {
        player.removeListener(listener)
    }
}

// Pauses the player when the screen stops and restores the saved position on start.
private fun lifecycleObserverEffect(
    owner: LifecycleOwner,
    player: ExoPlayer,
    pausedByLifecycle: MutableState<Boolean>,
    version: CreationVersion,
    holder: PlaybackStateHolder,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // This flag makes a repeated ON_STOP a no-op, so a second stop cannot overwrite
                // the checkpoint taken at the first one.
                if (!pausedByLifecycle.value) {
                    checkpointPlayback(player, version, holder, savedPositionMillis, savedPlayWhenReady)
                    pausedByLifecycle.value = true
                    // The checkpoint has to run before pause(), because pause() clears
                    // playWhenReady and the saved state would then always record the player as
                    // stopped.
                    player.pause()
                }
            }
            Lifecycle.Event.ON_START -> {
                if (pausedByLifecycle.value) {
                    player.seekTo(savedPositionMillis.value)
                    // Playback resumes only if the player was playing when the screen stopped.
                    if (savedPlayWhenReady.value) player.play()
                    pausedByLifecycle.value = false
                }
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    return disposableEffectScope.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

private fun launchSafDestination(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    version: CreationVersion,
    prompt: VersionExportDestinationPrompt,
) {
    // Prompts with any other MIME type open no picker.
    if (prompt.mimeType == "video/mp4") {
        // The suggested name uses the last 8 characters of the id, or the whole id if it is
        // shorter.
        launcher.launch("ColorPrism-${version.id.takeLast(8)}.mp4")
    }
}

private fun startExport(
    scope: CoroutineScope,
    uiState: State<PlaybackUiState>,
    holder: VersionExportStateHolder,
    pendingExportOperationId: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    version: CreationVersion,
) {
    // Without access, no export is started.
    val access = uiState.value.access ?: return
    scope.launch {
        holder.start(access)?.let { prompt ->
            pendingExportOperationId.value = prompt.operationId
            launchSafDestination(launcher, version, prompt)
        }
    }
}

@Composable
private fun StoryboardFeedbackButton(
    scope: CoroutineScope,
    holder: VersionFeedbackStateHolder,
    onBackToStoryboardFeedback: () -> Unit,
    state: State<VersionFeedbackState>,
) {
    IconButton(
        onClick = {
            requestStoryboardFeedback(
                scope = scope,
                holder = holder,
                onBackToStoryboardFeedback = onBackToStoryboardFeedback,
            )
        },
        enabled = !state.value.isSaving,
    ) {
        Icon(
            imageVector = Icons.Default.Feedback,
            contentDescription = null,
        )
    }
}
