package me.quanebex.colorprism2.feature.creations

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRequest
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionExportReceipt
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import org.koin.compose.koinInject

private const val CRITIQUE_POLL_INTERVAL_MILLIS = 2_000L
private const val CRITIQUE_STARTED_PREFERENCES = "colorprism_version_critique"
private const val DEFAULT_EDIT_WINDOW_MILLIS = 5_000L
private const val MAX_EDIT_DURATION_MILLIS = 30_000L
private const val VIDEO_MP4 = "video/mp4"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VersionPlaybackScreen(
    version: CreationVersion,
    projectTitle: String = "ColorPrism 作品",
    versionOrdinal: Int? = null,
    onBackToStoryboardFeedback: () -> Unit,
    expectedRevision: Long = 1L,
    onContinueQueued: (ProjectId) -> Unit = {},
    onExportSaved: (VersionExportReceipt) -> Unit = {},
    onShareSaved: (VersionExportReceipt) -> Unit = {},
    modifier: Modifier = Modifier,
    playbackRepository: PlaybackRepository = koinInject(),
    exportRepository: VersionExportRepository = koinInject(),
    versionEditRepository: VersionEditRepository = koinInject(),
    cutRevisionRepository: CutRevisionRepository = koinInject(),
    versionContinueRepository: VersionContinueRepository = koinInject(),
    composerDraftStore: ComposerDraftStore = koinInject(),
    versionCritiqueRepository: VersionCritiqueRepository = koinInject(),
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val exportScope = rememberCoroutineScope()
    val playbackHolder = remember(version.id, version.sha256, playbackRepository) {
        PlaybackStateHolder(version, playbackRepository)
    }
    val exportHolder = remember(version.id, version.sha256, exportRepository) {
        VersionExportStateHolder(
            version = version,
            exporter = exportRepository,
            sdkInt = Build.VERSION.SDK_INT,
        )
    }
    val editHolder = remember(version.id, version.sha256, versionEditRepository) {
        VersionEditStateHolder(version, versionEditRepository)
    }
    // Keyed by id only, unlike the other holders, so a republished version with the same id keeps
    // its cut revision state.
    val cutRevisionHolder = remember(version.id, cutRevisionRepository) {
        CutRevisionStateHolder(version.id, cutRevisionRepository)
    }
    // The holder and its operation id are rebuilt whenever expectedRevision changes, so a continue
    // request always carries the revision it was built for.
    val continueHolder = remember(version.id, expectedRevision, versionContinueRepository) {
        val operationId = versionContinueOperationId(
            projectId = version.projectId,
            versionId = version.id,
            expectedVersionRevision = expectedRevision,
        )
        VersionContinueStateHolder(
            request = VersionContinueRequest(
                projectId = version.projectId,
                parentVersionId = version.id,
                expectedVersionRevision = expectedRevision,
                operationId = operationId,
            ),
            repository = versionContinueRepository,
        )
    }
    val feedbackHolder = remember(
        version.projectId,
        version.id,
        composerDraftStore,
    ) {
        VersionFeedbackStateHolder(
            projectId = version.projectId,
            versionId = version.id,
            draftStore = composerDraftStore,
        )
    }
    val startedPreferences = remember(context.applicationContext) {
        context.applicationContext.getSharedPreferences(
            CRITIQUE_STARTED_PREFERENCES,
            Context.MODE_PRIVATE,
        )
    }
    val critiqueCheckpointStore = remember(
        version.id,
        version.sha256,
        startedPreferences,
    ) {
        VersionCritiqueCheckpointStore(
            preferences = startedPreferences,
            version = version,
        )
    }
    val initialCritiqueLoad = remember(critiqueCheckpointStore) { critiqueCheckpointStore.load() }
    // The legacy started flag is consulted only when no checkpoint is stored. Any saved
    // checkpoint, or a load result other than Missing, takes precedence over it.
    val initialCritiqueStarted = remember(critiqueCheckpointStore, initialCritiqueLoad) {
        initialCritiqueLoad == VersionCritiqueCheckpointLoadResult.Missing &&
            critiqueCheckpointStore.legacyStarted()
    }
    val critiqueHolder = remember(
        version.id,
        version.sha256,
        critiqueCheckpointStore,
        versionCritiqueRepository,
    ) {
        VersionCritiqueStateHolder(
            version = version,
            repository = versionCritiqueRepository,
            initialStarted = initialCritiqueStarted,
            initialLoadResult = initialCritiqueLoad,
            persistCheckpoint = { checkpoint ->
                critiqueCheckpointStore.save(checkpoint)
            },
        )
    }
    val playbackState by playbackHolder.state.collectAsStateWithLifecycle()
    val exportState by exportHolder.state.collectAsStateWithLifecycle()
    val editState by editHolder.state.collectAsStateWithLifecycle()
    val cutRevisionState by cutRevisionHolder.state.collectAsStateWithLifecycle()
    val continueState by continueHolder.state.collectAsStateWithLifecycle()
    val feedbackState by feedbackHolder.state.collectAsStateWithLifecycle()
    val critiqueState by critiqueHolder.state.collectAsStateWithLifecycle()
    // A new player is built whenever the version content changes, matching the keys of the
    // playback holder.
    val player = remember(context, version.id, version.sha256) {
        ExoPlayer.Builder(context).build()
    }
    // Keyed by the version content, so a republished version with the same id starts fresh.
    var resumePositionMs by rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    var resumePlayWhenReady by rememberSaveable(version.id, version.sha256) { mutableStateOf(false) }
    var wasPlayingBeforePause by remember { mutableStateOf(false) }
    var wasPausedByPlayer by remember { mutableStateOf(false) }
    var activeExportOperationId by rememberSaveable(version.id, version.sha256) {
        mutableStateOf<String?>(null)
    }
    var resumeAttemptDuringPause by remember { mutableStateOf(false) }
    var lifecycleIsPlaying by remember { mutableStateOf(false) }
    var playerCursorPositionMs by rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    var advancedEditExpanded by rememberSaveable(version.id, version.sha256) {
        mutableStateOf(false)
    }
    var exportedReceiptUri by rememberSaveable(version.id, version.sha256) {
        mutableStateOf<String?>(null)
    }
    var inFlightExportOperationId by rememberSaveable(version.id, version.sha256) {
        mutableStateOf<String?>(null)
    }
    // Edit range length is the version duration capped at 30 s and floored at 1 ms. For example,
    // 45_000 gives 30_000 and 0 gives 1.
    val polishingDuration = version.durationMs.coerceAtMost(
        MAX_EDIT_DURATION_MILLIS,
    ).coerceAtLeast(minimumValue = 1L)
    val scrubPosition = rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    // The default edit start is 5 s, clamped into 1..polishingDuration. For example, a 3_000 ms
    // version starts at 3_000, and a 45_000 ms version starts at 5_000.
    val exactEditStart = rememberSaveable(version.id, version.sha256) {
        mutableStateOf(
            DEFAULT_EDIT_WINDOW_MILLIS
                .coerceAtMost(polishingDuration)
                .coerceAtLeast(minimumValue = 1L),
        )
    }
    // System back is disabled while feedback is saving, so the save cannot be left half done.
    val allowSystemBack = !feedbackState.isSaving
    val requestBackToStoryboard = remember(
        exportScope,
        feedbackHolder,
        onBackToStoryboardFeedback,
    ) {
        {
            requestStoryboardFeedback(
                scope = exportScope,
                holder = feedbackHolder,
                onSaved = onBackToStoryboardFeedback,
            )
        }
    }
    BackHandler(enabled = allowSystemBack, onBack = requestBackToStoryboard)
    val exportDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(VIDEO_MP4),
    ) { destination ->
        if (destination == null) {
            exportHolder.destinationSelectionCanceled()
        } else {
            exportScope.launch {
                exportVersionToSelectedDocument(
                    holder = exportHolder,
                    destination = destination,
                )
            }
        }
    }
    LaunchedEffect(playbackHolder, player) {
        // Seed the holder with the saved position before start so a recreated screen resumes where
        // it left off. start returns null when there is nothing to apply to the player.
        playbackHolder.checkpoint(
            positionMs = resumePositionMs,
            playWhenReady = resumePlayWhenReady,
        )
        playbackHolder.start(startAutomatically = resumePlayWhenReady)?.also { resume ->
            applyVersionPlaybackResume(
                exoPlayer = player,
                startPositionMs = resumePositionMs,
                startAutomatically = resumePlayWhenReady,
                resume = resume,
            )
        }
    }
    LaunchedEffect(exportHolder) {
        // Hand the saved in-flight id to the holder for recovery after recreation. If recovery
        // yields a prompt, its operation id becomes the one that later saves continue with.
        exportHolder.recover(inFlightExportOperationId?.let(::ExportOperationId))
            ?.let { prompt -> inFlightExportOperationId = prompt.operationId.raw }
    }
    LaunchedEffect(exportState.receipt?.uri) {
        val receipt = exportState.receipt ?: return@LaunchedEffect
        // exportedReceiptUri survives recreation, so onExportSaved fires once per receipt uri and
        // not again when the same receipt is re-emitted. Delivery also ends the in-flight
        // operation, so the id is cleared.
        if (exportedReceiptUri != receipt.uri) {
            inFlightExportOperationId = null
            exportedReceiptUri = receipt.uri
            onExportSaved(receipt)
        }
    }
    LaunchedEffect(critiqueHolder) {
        // Only a critique that was already started before this composition is recovered. A fresh
        // version stays idle until the user starts it.
        if (critiqueHolder.state.value.hasStarted) {
            critiqueHolder.recover()
        }
    }
    LaunchedEffect(advancedEditExpanded, cutRevisionHolder) {
        // Cut revisions load lazily on first expansion, and only from IDLE, so collapsing and
        // expanding again does not reload.
        if (advancedEditExpanded && cutRevisionHolder.state.value.phase == CutRevisionPhase.IDLE) {
            cutRevisionHolder.load()
        }
    }
    LaunchedEffect(
        critiqueHolder,
        critiqueState.phase,
        critiqueState.hasStarted,
    ) {
        // The condition rereads the holder state on every pass, so polling stops as soon as
        // shouldPoll turns false. The effect is keyed on phase and hasStarted so the loop restarts
        // after start, cancel or a phase change.
        while (critiqueHolder.state.value.shouldPoll) {
            delay(CRITIQUE_POLL_INTERVAL_MILLIS)
            critiqueHolder.refresh()
        }
    }
    LaunchedEffect(critiqueState.phase) {
        // A failed or blocked critique opens the advanced edit area so the manual edit controls
        // are shown.
        if (
            critiqueState.phase ==
            VersionCritiquePhase.FAILED ||
            critiqueState.phase ==
            VersionCritiquePhase.BLOCKED
        ) {
            advancedEditExpanded = true
        }
    }
    DisposableEffect(player, playbackHolder) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                resumePositionMs = player.currentPosition.coerceAtLeast(minimumValue = 0L)
                resumePlayWhenReady = player.playWhenReady
                playbackHolder.checkpoint(
                    positionMs = resumePositionMs,
                    playWhenReady = resumePlayWhenReady,
                )
                lifecycleIsPlaying = isPlaying
                playerCursorPositionMs = displayPlaybackPosition(
                    positionMs = player.currentPosition,
                    expectedDurationMs = version.durationMs,
                )
                if (!isPlaying) playbackHolder.pause()
                // resumeAttemptDuringPause marks a play request made while paused. The holder is
                // resumed once the player actually reports playing, and then the flag is cleared.
                if (isPlaying && resumeAttemptDuringPause) {
                    playbackHolder.resume()
                    resumeAttemptDuringPause = false
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                resumePositionMs = player.currentPosition.coerceAtLeast(minimumValue = 0L)
                playbackHolder.checkpoint(
                    positionMs = resumePositionMs,
                    playWhenReady = resumePlayWhenReady,
                )
                playbackHolder.onPlaybackState(playbackState)
                playerCursorPositionMs = displayPlaybackPosition(
                    positionMs = player.currentPosition,
                    expectedDurationMs = version.durationMs,
                )
                when (playbackState) {
                    Player.STATE_READY -> {
                        // On READY, a pending play request resumes the holder only if the player
                        // will actually play. Without a pending request, a ready but not-playing
                        // player is reported as paused.
                        if (resumeAttemptDuringPause) {
                            if (player.playWhenReady) {
                                playbackHolder.resume()
                                resumeAttemptDuringPause = false
                            }
                        } else if (!player.playWhenReady) {
                            playbackHolder.pause()
                        }
                    }
                    Player.STATE_ENDED -> {
                        // After the end, the saved position and autoplay are reset so the next
                        // start begins at zero without playing on its own.
                        resumeAttemptDuringPause = false
                        resumePositionMs = 0L
                        resumePlayWhenReady = false
                        playerCursorPositionMs = 0L
                        playbackHolder.checkpoint(positionMs = 0L, playWhenReady = false)
                        playbackHolder.pause()
                    }
                }
            }

            override fun onTimelineChanged(
                timeline: androidx.media3.common.Timeline,
                reason: Int,
            ) {
                // A timeline change can alter what the current state means, so the same state is
                // reported again.
                playbackHolder.onPlaybackState(player.playbackState)
            }

            override fun onPlayerError(error: PlaybackException) {
                resumeAttemptDuringPause = false
                resumePositionMs = player.currentPosition.coerceAtLeast(minimumValue = 0L)
                // playWhenReady is saved as false so a recovered or retried session does not start
                // playing by itself after an error.
                resumePlayWhenReady = false
                playbackHolder.checkpoint(positionMs = resumePositionMs, playWhenReady = false)
                playbackHolder.fail(error)
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // Only keep a position that belongs to this version's media item.
            val frameGeneration = player.currentMediaItem?.mediaId
            resumePositionMs = if (frameGeneration == version.id.value) {
                player.currentPosition.coerceAtLeast(minimumValue = 0L)
            } else {
                0L
            }
            resumePlayWhenReady = player.playWhenReady
            playbackHolder.checkpoint(
                positionMs = resumePositionMs,
                playWhenReady = resumePlayWhenReady,
            )
            // The final position is checkpointed before suspend so the holder suspends with an
            // up-to-date position.
            playbackHolder.suspend()
        }
    }
    DisposableEffect(lifecycleOwner, player, playbackHolder) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Remember whether playback was requested so ON_RESUME restores only what was
                // playing. Playback is then stopped while the screen is in the background.
                wasPlayingBeforePause = player.playWhenReady
                resumePositionMs = player.currentPosition.coerceAtLeast(minimumValue = 0L)
                resumePlayWhenReady = player.playWhenReady
                playbackHolder.checkpoint(
                    positionMs = resumePositionMs,
                    playWhenReady = resumePlayWhenReady,
                )
                player.playWhenReady = false
                playbackHolder.suspend()
            } else if (event == Lifecycle.Event.ON_RESUME) {
                if (wasPlayingBeforePause) {
                    player.playWhenReady = true
                    playbackHolder.resume()
                }
                // Cleared on every resume, so a later resume without a preceding pause never
                // restarts playback.
                wasPlayingBeforePause = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(player, lifecycleIsPlaying) {
        // The cursor is sampled every 500 ms only while playing. The effect restarts whenever
        // lifecycleIsPlaying flips, which ends or starts the loop.
        while (lifecycleIsPlaying) {
            playerCursorPositionMs = displayPlaybackPosition(
                positionMs = player.currentPosition,
                expectedDurationMs = version.durationMs,
            )
            delay(500L)
        }
    }
    val backgroundColor = MaterialTheme.colorScheme.background
    val grayWoodsMatrix = remember {
        // Saturation 0 renders the backdrop in grayscale.
        ColorMatrix().apply { setToSaturation(0f) }
    }
    // A background with luminance below 0.5 counts as dark. A dark background gets the slightly
    // stronger texture alpha (0.055 vs 0.035).
    val isDarkBackground = backgroundColor.luminance() < 0.5f
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.story_woods),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            alpha = if (isDarkBackground) {
                0.055f
            } else {
                0.035f
            },
            colorFilter = ColorFilter.colorMatrix(grayWoodsMatrix),
            modifier = Modifier
                .fillMaxSize()
                .blur(14.dp),
        )
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(text = version.name) },
            navigationIcon = {
                versionPlaybackNavigationIcon(
                    scope = exportScope,
                    holder = feedbackHolder,
                    state = feedbackState,
                    onBackToStoryboard = onBackToStoryboardFeedback,
                    )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
                scrolledContainerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.94f),
            ),
        )
    },
        ) { innerPadding ->
    val context = LocalContext.current
    VersionPlaybackContent(
        modifier = Modifier.padding(innerPadding),
        uiState = playbackUiStateOf(
            state = playbackState,
            projectTitle = projectTitle,
            versionName = version.name,
            versionOrdinal = versionOrdinal,
            versionDurationMs = version.durationMs.takeIf {
                // A non-positive duration is passed as null rather than 0.
                it > 0L
            },
        ),
        player = player,
        onPlay = {
            resumeAttemptDuringPause = true
            playbackHolder.play(startAt = playbackState.positionMs)?.also { resume ->
                applyVersionPlaybackResume(
                    exoPlayer = player,
                    startPositionMs = playbackState.positionMs,
                    startAutomatically = true,
                    resume = resume,
                )
                // The resume was applied directly here, so the listener must not resume the holder
                // a second time.
                resumeAttemptDuringPause = false
            }
        },
        onReplay = {
            resumeAttemptDuringPause = true
            playbackHolder.replay()?.also { resume ->
                applyVersionPlaybackResume(
                    exoPlayer = player,
                    startPositionMs = 0L,
                    startAutomatically = true,
                    resume = resume,
                )
                // Replay also resets the saved position, the autoplay flag and the scrub position
                // to the start, so they match the restarted player.
                resumePositionMs = 0L
                resumePlayWhenReady = true
                playbackHolder.checkpoint(positionMs = 0L, playWhenReady = true)
                scrubPosition.value = 0L
                resumeAttemptDuringPause = false
            }
        },
        onPause = {
            resumeAttemptDuringPause = false
            playbackHolder.pause()
        },
        onRetry = { playbackHolder.retry() },
        placeholder = rememberRequestedPlaceholder(version.contentKind),
        continueState = estimatedContinuePreviewState(
            version = version,
            continueState = continueState,
            isPlaying = continuePreviewIsPlaying(
                state = playbackState,
                lifecycleIsPlaying = lifecycleIsPlaying,
            ),
            currentPlaybackPositionMs = playerCursorPositionMs,
        ),
        exportState = exportState,
        polish = VersionPolishUiModel(
            critic = critiqueState,
            exact = VersionExactEditUiModel(
                state = editState,
                positionMs = playerCursorPositionMs,
                isPlaying = continuePreviewIsPlaying(
                    state = playbackState,
                    lifecycleIsPlaying = lifecycleIsPlaying,
                ),
                scrubPositionMs = scrubPosition.value,
                rangeExpanded = advancedEditExpanded,
                rangeStartMs = exactEditStart.value,
            ),
        ),
        cutRevisionState = cutRevisionState,
        onStartCritique = { critiqueHolder.start() },
        onCancelCritique = { critiqueHolder.cancel() },
        onSaveExact = { intent: VersionExactEditIntent ->
            editHolder.save(intent)
        },
        onExpandAdvancedEdit = { advancedEditExpanded = true },
        onSelectCut = cutRevisionHolder::selectPlan,
        onBackToCuts = cutRevisionHolder::selectLoadedGeneration,
        onScrubChanged = { position: Long ->
            scrubPosition.value = position
            player.seekTo(position)
        },
        onStartChanged = { position: Long -> exactEditStart.value = position },
        onContinueChanged = continueHolder::updateChoice,
        onSaveAndContinue = { request: VersionContinueRequest ->
            continueHolder.queueOut(
                request = request,
                parentVersionSha256 = version.sha256,
            )
        },
        onSaveClip = { destination: ClipExportDestination ->
            if (destination == ClipExportDestination.DownloadsMp4) {
                // Reuse the saved in-flight id so that tapping save again, or saving after the
                // screen is recreated, continues the same export operation instead of starting a
                // second one. A fresh id is minted only when none is pending, and it is stored
                // before the coroutine starts.
                val operationId = (inFlightExportOperationId ?: ExportOperationId.fresh().raw)
                    .also { inFlightExportOperationId = it }
                exportScope.launch {
                    val receipt = exportHolder.export(ExportOperationId(operationId))
                    // A null receipt means the export did not finish here. The saved id is
                    // replaced with the holder's active operation id, or cleared to null when
                    // there is none.
                    if (receipt == null) {
                        // Keep the id only while the export is still recoverable or in flight.
                        inFlightExportOperationId =
                            exportHolder.state.value.activeOperation?.operationId?.raw?.also { active ->
                                inFlightExportOperationId = active
                            }
                    }
                }
            } else {
                // Other destinations go through the system document picker, which suggests the
                // version's default export path as the file name.
                exportDocumentLauncher.launch(version.defaultExportPath.value)
            }
        },
        onRetryDelivery = exportHolder::retry,
        onDismissExportQuotaHint = exportHolder::dismissQuotaHint,
        onOpenStorageSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    "package:${context.packageName}".toUri(),
                ),
            )
        },
        onOpenReadOnlyReceipt = { receipt: VersionExportReceipt ->
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = receipt.mimeType.value
                putExtra(Intent.EXTRA_STREAM, receipt.uri.toUri())
                // The uri is put in clipData as well as in EXTRA_STREAM so that
                // FLAG_GRANT_READ_URI_PERMISSION gives the chosen app read access to it.
                clipData = ClipData.newUri(
                    context.contentResolver,
                    receipt.recipient.value,
                    receipt.uri.toUri(),
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, null))
            onShareSaved(receipt)
        },
        onOpenReadOnlyReceiptUnavailable = { message: String ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        },
    )
        }
    }
}
