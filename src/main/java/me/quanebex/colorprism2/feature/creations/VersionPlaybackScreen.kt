/*
 * Shows one finished creation version: it plays the video, saves it to a user-chosen document or
 * the gallery, shares it, continues the project from it, and runs an optional critique with
 * polling, cut revision and trim editing. The main composable builds seven repository-backed state
 * holders, each kept in `remember` under version keys, and collects their state flows with the
 * lifecycle. It hands those states and holders down to `VersionPlaybackScreenContent`, which draws
 * the screen and calls back through small launch helpers. A single ExoPlayer per version gets its
 * media source from the `PlaybackResumeRequest` that `PlaybackStateHolder.start` returns. Playback
 * position and play intent live in saveable state and are checkpointed into the playback holder on
 * stop, retry and slider release. Export progress is carried across recreation by a saved
 * operation id that `recover` reads back.
 */
package me.quanebex.colorprism2.feature.creations

import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.ComposerDraftStore
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.CreationVersion
import me.quanebex.colorprism2.creation.api.CutItem
import me.quanebex.colorprism2.creation.api.CutRevisionRepository
import me.quanebex.colorprism2.creation.api.CutTransition
import me.quanebex.colorprism2.creation.api.ExportOperationId
import me.quanebex.colorprism2.creation.api.PlaybackRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.VersionContinueRepository
import me.quanebex.colorprism2.creation.api.VersionContinueRequest
import me.quanebex.colorprism2.creation.api.VersionCritique
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidence
import me.quanebex.colorprism2.creation.api.VersionCritiqueEvidenceCategory
import me.quanebex.colorprism2.creation.api.VersionCritiqueRepository
import me.quanebex.colorprism2.creation.api.VersionEditRepository
import me.quanebex.colorprism2.creation.api.VersionExportDestinationPrompt
import me.quanebex.colorprism2.creation.api.VersionExportReceipt
import me.quanebex.colorprism2.creation.api.VersionExportRepository
import me.quanebex.colorprism2.ui.component.LightDrop
import me.quanebex.colorprism2.ui.component.LightDropPose
import org.koin.compose.koinInject

/**
 * Delay between critique refreshes while the critique state reports `shouldPoll`; each loop turn
 * waits this long before refreshing, so the first refresh comes 2 seconds after polling starts.
 */
private const val CRITIQUE_POLL_INTERVAL_MILLIS = 2_000L
/**
 * Name of the private SharedPreferences file that holds critique checkpoints and the legacy
 * started flag read by `VersionCritiqueCheckpointStore`.
 */
private const val CRITIQUE_STARTED_PREFERENCES = "colorprism_version_critique"
/**
 * Default end of the quick-trim window, clamped to the edit duration below, so a 3_000 ms version
 * starts with a 3_000 ms window.
 */
private const val DEFAULT_EDIT_WINDOW_MILLIS = 5_000L
/**
 * Upper bound on the length the quick-trim editor works over; longer versions are capped to this
 * many milliseconds.
 */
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
    // The activity context is needed for the player builder and to reach the application context
    // for preferences.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // One coroutine scope tied to this composition serves export, feedback, retry and critique
    // launches; leaving the screen cancels their pending work.
    val exportScope = rememberCoroutineScope()
    // Keyed on id and sha256, so a republished version with the same id but new content gets a new
    // holder instead of reusing the old playback state.
    val playbackHolder = remember(version.id, version.sha256, playbackRepository) {
        PlaybackStateHolder(version, playbackRepository)
    }
    val exportHolder = remember(version.id, version.sha256, exportRepository) {
        // The platform API level is passed in so the export holder can pick a destination strategy
        // for the running device.
        VersionExportStateHolder(
            version = version,
            repository = exportRepository,
            platformApiLevel = Build.VERSION.SDK_INT,
        )
    }
    val editHolder = remember(version.id, version.sha256, versionEditRepository) {
        VersionEditStateHolder(version, versionEditRepository)
    }
    // Cut revisions are keyed on the version id only, so a content change with the same id keeps
    // the loaded cut state.
    val cutRevisionHolder = remember(version.id, cutRevisionRepository) {
        CutRevisionStateHolder(version.id, cutRevisionRepository)
    }
    // The continue request and its client operation id are built once per key set, so repeated
    // taps on this screen submit the same `clientOperationId` for the same project, version and
    // expected revision.
    val continueHolder = remember(version.id, expectedRevision, versionContinueRepository) {
        val operationId = versionContinueOperationId(
            projectId = version.projectId.value,
            versionId = version.id.value,
            expectedRevision = expectedRevision,
        )
        VersionContinueStateHolder(
            request = VersionContinueRequest(
                projectId = version.projectId,
                versionId = version.id,
                expectedRevision = expectedRevision,
                clientOperationId = operationId,
            ),
            repository = versionContinueRepository,
        )
    }
    // The feedback holder is keyed on project and version ids and writes the draft through the
    // shared composer draft store.
    val feedbackHolder = remember(
        version.projectId,
        version.id,
        composerDraftStore,
    ) {
        VersionFeedbackStateHolder(
            projectId = version.projectId,
            versionId = version.id,
            store = composerDraftStore,
        )
    }
    // Keyed on the application context so the preferences object survives activity recreation
    // without being looked up again.
    val startedPreferences = remember(context.applicationContext) {
        context.applicationContext.getSharedPreferences(
            CRITIQUE_STARTED_PREFERENCES,
            Context.MODE_PRIVATE,
        )
    }
    // The checkpoint store is rebuilt when the version content changes, so a critique checkpoint
    // for old content is not read as belonging to new content.
    val critiqueCheckpointStore = remember(
        version.id,
        version.sha256,
        startedPreferences,
    ) {
        VersionCritiqueCheckpointStore(
            preferences = startedPreferences,
            sourceVersion = version,
        )
    }
    // The checkpoint is loaded once per store and the result is fed into both the started flag and
    // the critique holder.
    val initialCritiqueLoad = remember(critiqueCheckpointStore) { critiqueCheckpointStore.load() }
    // The legacy started flag counts only when no checkpoint exists; any loaded or failed
    // checkpoint result wins over it.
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
        // Checkpoints are written through the store's `save`, so the holder persists progress
        // without knowing about SharedPreferences.
        VersionCritiqueStateHolder(
            sourceVersion = version,
            repository = versionCritiqueRepository,
            wasStarted = initialCritiqueStarted,
            checkpointLoadResult = initialCritiqueLoad,
            checkpointWriter = { checkpoint ->
                critiqueCheckpointStore.save(checkpoint)
            },
        )
    }
    // Each holder's state is kept both as a `State` object, passed down so children read it
    // lazily, and as a delegated value read here in effects and conditions.
    val playbackStateRef = playbackHolder.state.collectAsStateWithLifecycle()
    val playbackState by playbackStateRef
    val exportStateRef = exportHolder.state.collectAsStateWithLifecycle()
    val exportState by exportStateRef
    val editStateRef = editHolder.state.collectAsStateWithLifecycle()
    val editState by editStateRef
    val cutRevisionStateRef = cutRevisionHolder.state.collectAsStateWithLifecycle()
    val cutRevisionState by cutRevisionStateRef
    val continueStateRef = continueHolder.state.collectAsStateWithLifecycle()
    val continueState by continueStateRef
    val feedbackStateRef = feedbackHolder.state.collectAsStateWithLifecycle()
    val feedbackState by feedbackStateRef
    val critiqueStateRef = critiqueHolder.state.collectAsStateWithLifecycle()
    val critiqueState by critiqueStateRef
    // A new player is built when the context or version content changes; the lifecycle effect's
    // disposer releases the previous one.
    val player = remember(context, version.id, version.sha256) {
        ExoPlayer.Builder(context).build()
    }
    // Keyed by the version content, so a republished version with the same id starts fresh.
    val resumePosition = rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    var resumePositionMs by resumePosition
    // Whether playback should resume playing after recreation, stop or retry; starts false so the
    // first open does not auto-play.
    val resumePlayWhenReadyState = rememberSaveable(version.id, version.sha256) { mutableStateOf(false) }
    var resumePlayWhenReady by resumePlayWhenReadyState
    // Set while the screen is stopped; the lifecycle observer restores playback on start.
    val pausedByLifecycle = remember { mutableStateOf(false) }
    // True while a retry is fetching a new playback request; it makes the spinner show and blocks
    // a second retry.
    val refreshingPlayback = remember { mutableStateOf(false) }
    // Shared with the player listener, which reads and sets it as the record of a network retry
    // for this player.
    val networkRetryUsed = remember { mutableStateOf(false) }
    // A local message that overrides the playback holder's failure text in the player overlay;
    // cleared when a retry starts.
    val playbackMessage = remember { mutableStateOf<String?>(null) }
    // Mirrors the player's playing state from the listener; drives the play/pause icon and the
    // position polling loop.
    val lifecycleIsPlayingState = remember { mutableStateOf(false) }
    val lifecycleIsPlaying by lifecycleIsPlayingState
    // Position shown by the slider and clock; saveable so a rotated screen shows the same position
    // before the player reports again.
    val playerCursorPosition = rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    // Whether the advanced editing section is open; also set to true by the critique effect on
    // failure.
    val advancedEditExpandedState = rememberSaveable(version.id, version.sha256) {
        mutableStateOf(false)
    }
    var advancedEditExpanded by advancedEditExpandedState
    // The last receipt URI that was already reported to `onExportSaved`, saved so recreation does
    // not report the same save twice.
    var exportedReceiptUri by rememberSaveable(version.id, version.sha256) {
        mutableStateOf<String?>(null)
    }
    // Id of an export that asked for a destination and has not produced a receipt yet, saved so
    // `recover` can pick it up after recreation.
    val inFlightExportOperation = rememberSaveable(version.id, version.sha256) {
        mutableStateOf<String?>(null)
    }
    var inFlightExportOperationId by inFlightExportOperation
    // The trim editor's working length: the version duration clamped to 1..30_000 ms, e.g. 45_000
    // becomes 30_000 and 0 becomes 1.
    val polishingDuration = version.durationMs.coerceAtMost(
        MAX_EDIT_DURATION_MILLIS,
    ).coerceAtLeast(minimumValue = 1L)
    // Passed to the edit panel as `trimStart`; starts at 0.
    val scrubPosition = rememberSaveable(version.id, version.sha256) { mutableStateOf(0L) }
    // Passed to the edit panel as `trimEnd`; starts at min(5_000, polishingDuration) and at least
    // 1, e.g. 12_000 gives 5_000 and 2_500 gives 2_500.
    val exactEditStart = rememberSaveable(version.id, version.sha256) {
        mutableStateOf(
            DEFAULT_EDIT_WINDOW_MILLIS
                .coerceAtMost(polishingDuration)
                .coerceAtLeast(minimumValue = 1L),
        )
    }
    // While feedback is being saved the back handler is disabled, so a second feedback request
    // cannot be started by system back.
    val allowSystemBack = !feedbackState.isSaving
    // The back action is remembered so `BackHandler` and recompositions reuse one instance until
    // its scope, holder or callback change.
    val requestBackToStoryboard = remember(
        exportScope,
        feedbackHolder,
        onBackToStoryboardFeedback,
    ) {
        RequestStoryboardFeedbackAction(
            scope = exportScope,
            versionFeedbackHolder = feedbackHolder,
            onBackToStoryboardFeedback = onBackToStoryboardFeedback,
        )
    }
    BackHandler(enabled = allowSystemBack, onBack = requestBackToStoryboard)
    // The create-document result is routed back into the export holder: null means the user closed
    // the picker without choosing.
    val exportDocumentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(VIDEO_MP4),
    ) { destination ->
        if (destination == null) {
            // Cancellation is reported synchronously so the status text can offer choosing a
            // destination again.
            exportHolder.destinationSelectionCanceled()
        } else {
            // Handing the chosen URI to the export holder suspends, so it runs on the screen
            // scope.
            exportScope.launch {
                provideExportDestination(
                    holder = exportHolder,
                    destination = destination,
                )
            }
        }
    }
    // Runs once per holder and player pair: the saved position and intent are checkpointed first,
    // so `start` sees them before building its resume request.
    LaunchedEffect(playbackHolder, player) {
        playbackHolder.checkpoint(
            positionMillis = resumePositionMs,
            playWhenReady = resumePlayWhenReady,
        )
        // A null result leaves the player without a media source; the overlay then shows the
        // holder's failure message and retry.
        playbackHolder.start(playWhenReady = resumePlayWhenReady)?.also { resume ->
            applyResumeRequest(
                player = player,
                savedPositionMillis = resumePosition,
                savedPlayWhenReady = resumePlayWhenReadyState,
                request = resume,
            )
        }
    }
    // On first composition, or after recreation, asks the export holder to recover the saved
    // in-flight operation; if it returns a destination prompt, that prompt's id becomes the saved
    // in-flight id.
    LaunchedEffect(exportHolder) {
        exportHolder.recover(inFlightExportOperationId?.let(::ExportOperationId))
            ?.let { prompt -> inFlightExportOperationId = prompt.operationId.value }
    }
    // Fires when the receipt URI changes; a URI equal to the saved one is ignored, so recreation
    // with an existing receipt does not call `onExportSaved` again.
    LaunchedEffect(exportState.receipt?.uri) {
        val receipt = exportState.receipt ?: return@LaunchedEffect
        if (exportedReceiptUri != receipt.uri) {
            // A receipt ends the in-flight export, so its id is cleared before the host is told.
            inFlightExportOperationId = null
            exportedReceiptUri = receipt.uri
            onExportSaved(receipt)
        }
    }
    // Only a critique that was already started gets `recover`; a never-started critique waits for
    // the user to open it.
    LaunchedEffect(critiqueHolder) {
        if (critiqueHolder.state.value.hasStarted) {
            critiqueHolder.recover()
        }
    }
    // Cut data is fetched the first time the advanced section opens while the cut holder is idle;
    // reopening after a load does not fetch again.
    LaunchedEffect(advancedEditExpanded, cutRevisionHolder) {
        if (advancedEditExpanded && cutRevisionHolder.state.value.phase == CutRevisionPhase.IDLE) {
            cutRevisionHolder.load()
        }
    }
    // The loop restarts when the phase or started flag changes and reads the holder's live state
    // each turn, so it ends as soon as `shouldPoll` turns false, even mid-delay after the next
    // check.
    LaunchedEffect(
        critiqueHolder,
        critiqueState.phase,
        critiqueState.hasStarted,
    ) {
        while (critiqueHolder.state.value.shouldPoll) {
            delay(CRITIQUE_POLL_INTERVAL_MILLIS)
            critiqueHolder.refresh()
        }
    }
    // A failed or blocked critique opens the advanced section so editing alternatives are visible
    // next to the failure.
    LaunchedEffect(critiqueState.phase) {
        if (
            critiqueState.phase ==
            VersionCritiquePhase.FAILED ||
            critiqueState.phase ==
            VersionCritiquePhase.BLOCKED
        ) {
            advancedEditExpanded = true
        }
    }
    // Registers the player listener for this player and holder; the returned result removes it
    // when either key changes or the screen leaves.
    DisposableEffect(player, playbackHolder) {
        playerListenerEffect(
            player = player,
            holder = playbackHolder,
            refreshingPlayback = refreshingPlayback,
            savedPositionMillis = resumePosition,
            savedPlayWhenReady = resumePlayWhenReadyState,
            version = version,
            playbackMessage = playbackMessage,
            scope = exportScope,
            isPlaying = lifecycleIsPlayingState,
            playerPositionMillis = playerCursorPosition,
            networkRetryUsed = networkRetryUsed,
            disposableEffectScope = this,
        )
    }
    // The lifecycle effect's disposer checkpoints the position and releases the player.
    DisposableEffect(lifecycleOwner, player, playbackHolder) {
        lifecycleObserverEffect(
            owner = lifecycleOwner,
            player = player,
            pausedByLifecycle = pausedByLifecycle,
            version = version,
            holder = playbackHolder,
            savedPositionMillis = resumePosition,
            savedPlayWhenReady = resumePlayWhenReadyState,
            disposableEffectScope = this,
        )
    }
    // While playing, the displayed position is read from the player every 500 ms and clamped to
    // the version duration; when playback stops the loop ends and the last value stays.
    LaunchedEffect(player, lifecycleIsPlaying) {
        while (lifecycleIsPlaying) {
            playerCursorPosition.value = displayPlaybackPosition(
                positionMillis = player.currentPosition,
                durationMillis = version.durationMs,
            )
            delay(500L)
        }
    }
    val backgroundColor = MaterialTheme.colorScheme.background
    // A saturation-0 matrix turns the background artwork grey.
    val grayWoodsMatrix = remember {
        ColorMatrix().apply { setToSaturation(0f) }
    }
    // Luminance below 0.5 counts as a dark theme; the backdrop then uses alpha 0.055 instead of
    // 0.035.
    val isDarkBackground = backgroundColor.luminance() < 0.5f
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // A faint, blurred, desaturated backdrop fills the screen behind a transparent scaffold.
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
        // Scaffold and top bar are transparent so the backdrop shows through; only the scrolled
        // top bar gets a nearly opaque background.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = Color.Transparent,
            topBar = {
                TopAppBar(
                    title = { Text(text = projectTitle) },
            navigationIcon = {
                StoryboardFeedbackButton(
                    scope = exportScope,
                    holder = feedbackHolder,
                    state = feedbackStateRef,
                    onBackToStoryboardFeedback = onBackToStoryboardFeedback,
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
    // All state is passed as `State`/`MutableState` objects rather than values so the content
    // reads them at draw time and writes user changes straight back into this screen's saveable
    // state.
    VersionPlaybackScreenContent(
        versionNumber = versionOrdinal,
        version = version,
        labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
        headline = projectTitle,
        holder = critiqueHolder,
        scope = exportScope,
        critiqueState = critiqueStateRef,
        advancedState = advancedEditExpandedState,
        cutHolder = cutRevisionHolder,
        messageState = playbackMessage,
        editDurationMs = polishingDuration,
        trimStart = scrubPosition,
        trimEnd = exactEditStart,
        editHolder = editHolder,
        continueHolder = continueHolder,
        onContinue = onContinueQueued,
        player = player,
        playbackState = playbackStateRef,
        busyState = refreshingPlayback,
        resumeState = resumePlayWhenReadyState,
        playback = playbackHolder,
        accentColor = MaterialTheme.colorScheme.primary,
        secondaryColor = MaterialTheme.colorScheme.surfaceVariant,
        positionState = playerCursorPosition,
        playingState = lifecycleIsPlayingState,
        exportState = exportStateRef,
        exportHolder = exportHolder,
        continueState = continueStateRef,
        // The host shares through launchVersionShare, which also reports a receipt or chooser it can't use.
        onShare = { receipt: VersionExportReceipt -> onShareSaved(receipt) },
        feedbackState = feedbackStateRef,
        cutState = cutRevisionStateRef,
        editState = editStateRef,
        innerPadding = innerPadding,
        onRetryPlayback = RetryPlaybackAction(
            scope = exportScope,
            refreshingPlayback = refreshingPlayback,
            player = player,
            version = version,
            playbackHolder = playbackHolder,
            savedPositionMillis = resumePosition,
            savedPlayWhenReady = resumePlayWhenReadyState,
            playbackMessage = playbackMessage,
        ),
        onLaunchSafDestination = { prompt -> launchSafDestination(exportDocumentLauncher, version, prompt) },
        onStartExport = {
            startExport(
                scope = exportScope,
                uiState = playbackStateRef,
                holder = exportHolder,
                pendingExportOperationId = inFlightExportOperation,
                launcher = exportDocumentLauncher,
                version = version,
            )
        },
    )
        }
    }
}

/**
 * Saving the feedback draft suspends; navigation back to the storyboard happens only when
 * `prepareFeedback` returns true, so a failed save keeps the user on this screen.
 */
internal fun requestStoryboardFeedback(
    scope: CoroutineScope,
    holder: VersionFeedbackStateHolder,
    onBackToStoryboardFeedback: () -> Unit,
) {
    scope.launch {
        if (holder.prepareFeedback()) {
            onBackToStoryboardFeedback()
        }
    }
}

/**
 * Reads the player's position and play intent into the saved state and the holder together, so UI
 * restore and holder resume agree.
 */
internal fun checkpointPlayback(
    player: ExoPlayer,
    version: CreationVersion,
    holder: PlaybackStateHolder,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
) {
    // The position is clamped to 0..duration, with the duration treated as at least 1 ms, e.g.
    // 12_400 on a 10_000 ms version is stored as 10_000.
    savedPositionMillis.value = displayPlaybackPosition(player.currentPosition, version.durationMs.coerceAtLeast(1L))
    savedPlayWhenReady.value = player.playWhenReady
    holder.checkpoint(savedPositionMillis.value, savedPlayWhenReady.value)
}

/**
 * Turns a resume request from the playback holder into a prepared player at the requested
 * position.
 */
internal fun applyResumeRequest(
    player: ExoPlayer,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    request: PlaybackResumeRequest,
) {
    // The saved state is overwritten first, so a later checkpoint or recreation uses the request's
    // position and intent rather than older values.
    savedPositionMillis.value = request.positionMillis
    savedPlayWhenReady.value = request.playWhenReady
    // Connect/read timeouts and request headers are chosen for this URL and applied to a fresh
    // HTTP data source factory each time a source is set.
    val timeouts = playbackHttpTimeouts(request.url)
    // Setting the source with a start position avoids a separate seek after preparation.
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
    // Play intent is set before `prepare`, so playback starts as soon as the player is ready if
    // the request asks for it.
    player.playWhenReady = request.playWhenReady
    player.prepare()
}

/**
 * Manual retry: records where the user was, asks the holder for a new playback request and reloads
 * the player with it.
 */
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
    // A retry already in flight makes further taps do nothing.
    if (refreshingPlayback.value) return

    // Checkpointing happens before the coroutine starts, so the player's position is captured
    // before any new source resets it.
    checkpointPlayback(player, version, holder, savedPositionMillis, savedPlayWhenReady)
    scope.launch {
        // Set inside the coroutine, so the spinner appears once the retry begins running.
        refreshingPlayback.value = true
        playbackMessage.value = null
        // `start` uses the intent just checkpointed; a null result leaves the old source in place
        // and the holder's failure drives the overlay.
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

/**
 * Builds the listener that shares the screen's playback state objects and attaches it to the
 * player; the returned result detaches it on dispose.
 */
private fun playerListenerEffect(
    player: ExoPlayer,
    holder: PlaybackStateHolder,
    refreshingPlayback: MutableState<Boolean>,
    savedPositionMillis: MutableState<Long>,
    savedPlayWhenReady: MutableState<Boolean>,
    version: CreationVersion,
    playbackMessage: MutableState<String?>,
    scope: CoroutineScope,
    isPlaying: MutableState<Boolean>,
    playerPositionMillis: MutableState<Long>,
    networkRetryUsed: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = VersionPlaybackListener(
        playbackHolder = holder,
        refreshingPlayback = refreshingPlayback,
        savedPositionMillis = savedPositionMillis,
        savedPlayWhenReady = savedPlayWhenReady,
        version = version,
        playbackMessage = playbackMessage,
        scope = scope,
        player = player,
        isPlaying = isPlaying,
        playerPositionMillis = playerPositionMillis,
        networkRetryUsed = networkRetryUsed,
    )
    player.addListener(listener)
    return PlayerListenerRemoval(player, listener)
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
    @Suppress("UNUSED_PARAMETER") disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Stop and start are paired through `pausedByLifecycle`, so only a pause made here is undone
    // on start and a user pause stays paused.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                if (!pausedByLifecycle.value) {
                    // Checkpoint comes before `pause` because pausing clears the player's play
                    // intent; the saved intent must still say whether it was playing.
                    checkpointPlayback(player, version, holder, savedPositionMillis, savedPlayWhenReady)
                    pausedByLifecycle.value = true
                    // Repeated stop events do nothing once the flag is set.
                    player.pause()
                }
            }
            Lifecycle.Event.ON_START -> {
                if (pausedByLifecycle.value) {
                    // On start the saved position is restored and playback resumes only if it was
                    // playing at stop time.
                    player.seekTo(savedPositionMillis.value)
                    if (savedPlayWhenReady.value) player.play()
                    pausedByLifecycle.value = false
                }
            }
            else -> Unit
        }
    }
    // The disposer removes this observer and, per the screen's comment, checkpoints and releases
    // the player.
    owner.lifecycle.addObserver(observer)
    return PlaybackLifecycleDisposer(
        lifecycleOwner = owner,
        observer = observer,
        player = player,
        pausedForLifecycle = pausedByLifecycle,
        version = version,
        playbackHolder = holder,
        savedPositionMillis = savedPositionMillis,
        savedPlayWhenReady = savedPlayWhenReady,
    )
}

/**
 * Opens the system create-document picker with a suggested name made from the last 8 characters of
 * the version id, e.g. id "abc-0123456789" gives "ColorPrism-23456789.mp4".
 */
private fun launchSafDestination(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    version: CreationVersion,
    prompt: VersionExportDestinationPrompt,
) {
    // Prompts for any other MIME type do not open the picker.
    if (prompt.mimeType == "video/mp4") {
        launcher.launch("ColorPrism-${version.id.value.takeLast(8)}.mp4")
    }
}

/**
 * Starts an export only when playback access is present; without it the call returns at once.
 */
private fun startExport(
    scope: CoroutineScope,
    uiState: State<PlaybackUiState>,
    holder: VersionExportStateHolder,
    pendingExportOperationId: MutableState<String?>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    version: CreationVersion,
) {
    // The export holder needs the same access the player got, so export waits until playback
    // access has loaded.
    val access = uiState.value.access ?: return
    scope.launch {
        // The operation id is saved before the picker opens, so a recreated screen can recover
        // this export if the user picks a destination after recreation.
        holder.start(access)?.let { prompt ->
            pendingExportOperationId.value = prompt.operationId.value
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
    // The button is disabled while feedback saves, matching the back handler, so only one feedback
    // request runs at a time.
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
    onContinue: (ProjectId) -> Unit,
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
    feedbackState: State<VersionFeedbackState>,
    cutState: State<CutRevisionUiState>,
    editState: State<VersionEditUiState>,
    innerPadding: PaddingValues,
    onRetryPlayback: () -> Unit,
    onLaunchSafDestination: (VersionExportDestinationPrompt) -> Unit,
    onStartExport: () -> Unit,
) {
    // Inner padding from the scaffold comes before scrolling so content clears the top bar, and
    // the horizontal padding is inside the scroll area.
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
        // The version label uses the ordinal when positive, else a suffix of the version id via
        // `toDisplayVersion`.
        Text(
            "YOUR FILM / VERSION " + versionNumber.toDisplayVersion(version.id.value),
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
        // The player box keeps 16:9 and a black fill so letterboxing stays dark while video loads.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .testTag("version_player"),
            contentAlignment = Alignment.Center,
        ) {
            // The view is built once; `update` reattaches the player on recomposition so a newly
            // built player for new content is shown.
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
            // The spinner covers both the holder's initial load and a manual retry.
            if (playbackState.value.isLoading || busyState.value) {
                CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color.White)
            }
            // A local message, set by the listener or a submit, takes priority over the holder's
            // failure text.
            val message = messageState.value ?: playbackState.value.failure.toPlaybackMessage()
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
            // Play/pause is enabled only after playback access exists; the icon follows the
            // listener's playing state rather than the player directly.
            IconButton(
                onClick = { if (player.isPlaying) player.pause() else player.play() },
                enabled = playbackState.value.access != null,
            ) {
                Icon(
                    if (playingState.value) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    contentDescription = if (playingState.value) "暂停作品" else "播放作品",
                )
            }
            // Slider value and label are clamped to 0..duration so a position reported past the
            // end does not exceed the range.
            Slider(
                value = displayPlaybackPosition(positionState.value, version.durationMs.coerceAtLeast(1L)).toFloat(),
                onValueChange = { seekOnSliderChange(player, positionState, it) },
                modifier = Modifier.weight(1f),
                valueRange = 0f..version.durationMs.coerceAtLeast(1L).toFloat(),
                onValueChangeFinished = {
                    resumeState.value = playingState.value
                    playback.checkpoint(positionState.value, resumeState.value)
                },
                colors = SliderDefaults.colors(
                    thumbColor = accentColor,
                    activeTrackColor = accentColor,
                    inactiveTrackColor = secondaryColor,
                ),
            )
            Text(
                displayPlaybackPosition(positionState.value, version.durationMs.coerceAtLeast(1L)).toDurationLabel() +
                    " / " + version.durationMs.toDurationLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        ExportStatus(exportState.value)
        if (exportState.value.phase == VersionExportPhase.SAVING) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The save button is disabled while saving or once saved, so one screen session saves a
        // version at most once per receipt.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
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
                // The label depends on phase and API level, as `exportButtonLabel` shows below.
                Text(
                    exportButtonLabel(exportState.value.phase, Build.VERSION.SDK_INT),
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
            // The quick continue button is disabled while a submit is in flight, and shows a
            // spinner in its place.
            OutlinedButton(
                onClick = { scope.launch { queueContinueFromVersion(continueHolder, onContinue, version) } },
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
        // A conflict gets its specific message from `versionContinueConflictMessage`; other
        // failures fall back to a generic retry text.
        continueState.value.failure?.let { failure ->
            Text(
                versionContinueConflictMessage(failure) ?: "暂时无法继续创作，请重试",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Sharing appears only after an export receipt exists, since the share goes through that
        // receipt.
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
        // The expanded panel routes each action to a holder call on the screen scope; clearing a
        // corrupt checkpoint runs directly.
        if (critiqueState.value.expanded) {
            VersionCritiquePanel(
                critiqueState.value,
                collapseCritique(holder),
                { scope.launch { confirmCritiqueExternal(holder) } },
                { scope.launch { holder.requestQuoteAgain() } },
                { scope.launch { holder.refreshCritique() } },
                { scope.launch { holder.confirmCritiqueExternalProcessing() } },
                { holder.clearCorruptCheckpoint() },
                Modifier.testTag("version_critique_panel"),
            )
        } else {
            // Opening the critique expands it and requests a quote only when no critique result
            // exists yet.
            OutlinedButton(
                onClick = {
                    holder.expand()
                    if (critiqueState.value.critique == null) {
                        scope.launch { holder.requestQuoteOnce() }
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
        // The advanced section holds cut revision, quick trim and continue panels, and shows a
        // feedback failure above them.
        if (advancedState.value) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            if (feedbackState.value.failure != null) {
                Text(
                    "暂时无法带着这个版本返回，请重试",
                    modifier = Modifier.testTag("version_feedback_error"),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Cut actions are built as small command objects around the cut holder; trim and
            // transition changes go straight to the holder by scene id.
            CutRevisionPanel(
                cutState.value,
                CutRevisionMove(cutHolder),
                { item: CutItem, start: Long, end: Long -> cutHolder.setTrim(item.sceneId, start, end) },
                { item: CutItem, transition: CutTransition -> cutHolder.setTransition(item.sceneId, transition) },
                { scope.launch { SaveCutRevision(cutHolder)() } },
                { scope.launch { RequestCutExportQuote(cutHolder)() } },
                { scope.launch { AdaptCutRevisionToTakes(cutHolder)() } },
                {
                    // The submit sets its own message once the export job is created.
                    scope.launch {
                        SubmitCutExport(cutHolder, messageState)()
                    }
                },
                Modifier.testTag("cut_revision_panel"),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text("快速截取整片", style = MaterialTheme.typography.titleSmall)
            // Trim edits keep start strictly below end: with end at 5_000, a start of 6_000 is
            // stored as 4_999; with start at 2_000, an end of 1_500 is stored as 2_001.
            VersionEditPanel(
                editState.value,
                editDurationMs,
                trimStart.value,
                trimEnd.value,
                { trimStart.value = it.coerceAtMost(trimEnd.value - 1L) },
                { trimEnd.value = it.coerceAtLeast(trimStart.value + 1L) },
                { scope.launch { RequestVersionQuote(editHolder, trimStart, trimEnd)() } },
                {
                    // As with the cut submit, the message is set once the edit job is created, not
                    // when the button is tapped.
                    scope.launch {
                        SubmitVersionEdit(editHolder, messageState)()
                    }
                },
                Modifier.testTag("version_edit_panel"),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // This panel's continue goes through `ContinueFromVersion`, a separate path from the
            // quick button above.
            VersionContinuePanel(
                continueState.value,
                { scope.launch { ContinueFromVersion(continueHolder, onContinue, version)() } },
                Modifier.testTag("version_continue_panel"),
            )
        }
    }
}

/**
 * Writes the slider value as the shown position and seeks there; the float is truncated to whole
 * milliseconds.
 */
private fun seekOnSliderChange(
    player: ExoPlayer,
    currentPosition: MutableState<Long>,
    value: Float,
) {
    currentPosition.value = value.toLong()
    player.seekTo(currentPosition.value)
}

/**
 * Copies the shown position into the saved position and checkpoints it with the given play flag.
 */
private fun checkpointPlayback(
    playback: PlaybackStateHolder,
    currentPosition: MutableState<Long>,
    savedPosition: MutableState<Long>,
    checkpointEnabled: MutableState<Boolean>,
) {
    savedPosition.value = currentPosition.value
    playback.checkpoint(currentPosition.value, checkpointEnabled.value)
}

/**
 * Runs continue on the scope and calls `onContinue` with this version only when
 * `continueFromVersion` returns non-null.
 */
private fun launchContinueVersion(
    scope: kotlinx.coroutines.CoroutineScope,
    continueState: VersionContinueStateHolder,
    onContinue: (CreationVersion) -> Unit,
    version: CreationVersion,
) {
    scope.launch {
        continueState.continueFromVersion()?.let { onContinue(version) }
    }
}

/**
 * Triggers one critique refresh on the given scope.
 */
private fun launchCritiqueRefresh(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.refresh()
    }
}

/**
 * Requests a critique quote again on the given scope.
 */
private fun launchCritiqueRetry(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.requestQuote()
    }
}

/**
 * Re-runs critique recovery on the given scope.
 */
private fun launchCritiqueReload(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.recover()
    }
}

private fun launchCritiqueRegenerate(
    scope: kotlinx.coroutines.CoroutineScope,
    critiqueState: VersionCritiqueStateHolder,
) {
    scope.launch {
        critiqueState.requestQuote()
    }
}

/**
 * Treats any of started, quote, critique or failure as a sign the critique has been used; only
 * when none exists is a quote requested, otherwise the panel is just expanded.
 */
private fun toggleCritiqueOrExpand(
    critiqueState: VersionCritiqueStateHolder,
    scope: kotlinx.coroutines.CoroutineScope,
    versionCritique: State<VersionCritiqueUiState>,
) {
    val hasUserTriggeredCritique = versionCritique.value.hasStarted ||
            versionCritique.value.quote != null ||
            versionCritique.value.critique != null ||
            versionCritique.value.failure != null

    if (!hasUserTriggeredCritique) {
        scope.launch {
            critiqueState.requestQuote()
        }
    } else {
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
        cutState.load()
    }
}

private fun launchCutReload(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
) {
    scope.launch {
        cutState.load()
    }
}

/**
 * Saves the cut revision only when the given state reports unsaved changes.
 */
private fun launchCutWithState(
    scope: kotlinx.coroutines.CoroutineScope,
    cutState: CutRevisionStateHolder,
    current: androidx.compose.runtime.MutableState<CutRevisionUiState>,
) {
    scope.launch {
        if (current.value.dirty) cutState.save()
    }
}

/**
 * Hides the edit view when `submit` returns a non-null result; a null result leaves it shown.
 */
private fun launchEditSave(
    scope: kotlinx.coroutines.CoroutineScope,
    editState: VersionEditStateHolder,
    editVisible: MutableState<Boolean>,
    effectiveVersion: MutableState<CreationVersion>,
) {
    scope.launch {
        editState.submit()?.let { editVisible.value = false }
    }
}

/**
 * Shows the edit view from a coroutine on the given scope.
 */
private fun launchEditLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    editState: VersionEditStateHolder,
    editVisible: MutableState<Boolean>,
) {
    scope.launch {
        editVisible.value = true
    }
}

/**
 * Same flow as `launchContinueVersion`: `onContinue` runs only for a non-null continue result.
 */
private fun launchContinueVersionAgain(
    scope: kotlinx.coroutines.CoroutineScope,
    continueState: VersionContinueStateHolder,
    onContinue: (CreationVersion) -> Unit,
    version: CreationVersion,
) {
    scope.launch {
        continueState.continueFromVersion()?.let { onContinue(version) }
    }
}

// Positive numbers are shown as is; otherwise the id's last '-' segment, or its last 8 characters.
private fun Int?.toDisplayVersion(versionId: String): String {
  // Example: null or 0 with id "proj-v12" gives "v12"; an id ending in '-' leaves a blank segment,
  // so its last 8 characters are used.
  return this
    ?.takeIf { it > 0 }
    ?.toString()
    ?: versionId.substringAfterLast('-').takeIf { it.isNotBlank() } ?: versionId.takeLast(8)
}

private enum class AnnotationPanelMode {
    Overview,
    Create,
    Export,
}

/**
 * Shows an error line with a retry button and a button that clears the local checkpoint, each with
 * its own test tag.
 */
@Composable
private fun AnnotationFailure(
    message: String,
    onRetry: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
) {
    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onRetry, modifier = Modifier.testTag("annotation_retry")) { Text("\u91cd\u8bd5") }
        TextButton(
            onClick = onClearCorruptCheckpoint,
            modifier = Modifier.testTag("annotation_clear_checkpoint"),
        ) { Text("\u91cd\u7f6e\u672c\u5730\u8fdb\u5ea6") }
    }
}

/**
 * Picks the critique body by phase; the header's collapse button shows in every phase, and
 * COLLAPSED shows nothing else.
 */
@Composable
private fun VersionCritiquePanel(
    state: VersionCritiqueUiState,
    onCollapse: () -> Unit,
    onConfirm: () -> Unit,
    onRequestQuote: () -> Unit,
    onRefresh: () -> Unit,
    onRetryStart: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("\u4f5c\u54c1\u70b9\u8bc4", style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onCollapse) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
            }
        }
        when (state.phase) {
            VersionCritiquePhase.COLLAPSED -> Unit
            VersionCritiquePhase.REQUESTING_QUOTE -> CritiqueProgress("\u6b63\u5728\u68c0\u67e5\u70b9\u8bc4\u6761\u4ef6")
            // Consent text and a confirm button; confirming is the step that starts external
            // processing.
            VersionCritiquePhase.AWAITING_CONSENT -> {
                Text(
                    "\u4e3a\u5206\u6790\u8fd9\u90e8\u4f5c\u54c1\uff0c\u5f53\u524d\u6210\u7247\u4f1a\u53d1\u9001\u7ed9\u5916\u90e8 AI \u670d\u52a1\u3002\u4ec5\u7528\u4e8e\u672c\u6b21\u4f5c\u54c1\u70b9\u8bc4\uff0c\u4e0d\u5305\u542b\u76f8\u518c\u539f\u7d20\u6750\u3002",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth().testTag("version_critique_confirm"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.onSurface,
                        contentColor = MaterialTheme.colorScheme.surface,
                    ),
                ) { Text("\u786e\u8ba4") }
            }
            VersionCritiquePhase.STARTING -> CritiqueProgress("\u6b63\u5728\u521b\u5efa\u70b9\u8bc4\u4efb\u52a1")
            VersionCritiquePhase.PENDING -> CritiqueProgress("\u4f5c\u54c1\u5df2\u63d0\u4ea4\uff0c\u6b63\u5728\u7b49\u5f85\u70b9\u8bc4")
            VersionCritiquePhase.RUNNING -> CritiqueProgress("ColorPrism \u6b63\u5728\u89c2\u770b\u8fd9\u90e8\u4f5c\u54c1")
            // A succeeded phase without a critique draws nothing below the header.
            VersionCritiquePhase.SUCCEEDED -> state.critique?.let { CritiqueResult(it) }
            // BLOCKED and FAILED render identically; the retry action decides which callback, if
            // any, the button runs.
            VersionCritiquePhase.BLOCKED -> CritiqueFailure(
                state.failure.toCritiqueFailureMessage(),
                state.retryAction.actionLabel(),
                state.retryAction.callback(onRequestQuote, onRefresh, onRetryStart, onClearCorruptCheckpoint),
            )
            VersionCritiquePhase.FAILED -> CritiqueFailure(
                state.failure.toCritiqueFailureMessage(),
                state.retryAction.actionLabel(),
                state.retryAction.callback(onRequestQuote, onRefresh, onRetryStart, onClearCorruptCheckpoint),
            )
        }
    }
}

@Composable
private fun CritiqueProgress(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(
            "可以先继续播放、编辑或保存作品。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun CritiqueFailure(message: String, actionLabel: String?, onRetry: (() -> Unit)?) {
    Text(
        "点评没有完成，不影响播放、继续编辑、保存和分享。",
        style = MaterialTheme.typography.bodyMedium,
    )
    Text(
        message,
        modifier = Modifier.testTag("version_critique_error"),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
    if (actionLabel != null && onRetry != null) {
        OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            Text(actionLabel, Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Splits evidence by category and wraps the result body in a bordered card with fixed colours.
 */
@Composable
private fun CritiqueResult(critique: VersionCritique) {
    // Evidence is split into sound/timing, frame and technical groups for the card body.
    val audioEvidence = critique.evidence.filter {
        // AUDIO and TEMPORAL items go into one list; evidence in any other category than the four
        // checked is not shown.
        it.category == VersionCritiqueEvidenceCategory.AUDIO ||
            it.category == VersionCritiqueEvidenceCategory.TEMPORAL
    }
    val frameEvidence = critique.evidence.filter { it.category == VersionCritiqueEvidenceCategory.VISUAL_FRAME }
    val technicalEvidence = critique.evidence.filter { it.category == VersionCritiqueEvidenceCategory.TECHNICAL }
    val containerColor = Color(0xFFEAE5F0)
    val accentColor = Color(0xFF30332F)
    val labelColor = Color(0xFF666A63)
    val valueColor = Color(0xFFD0DCAD)
    val shape = RoundedCornerShape(8.dp)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("version_critique_result_card"),
        shape = shape,
        color = containerColor,
        contentColor = accentColor,
        shadowElevation = 5.dp,
        border = BorderStroke(2.dp, accentColor),
    ) {
        // Positional arguments map the label colour to `background`, accent to `surfaceAlt1`,
        // value colour to `warm`, and the three lists to `artifacts`, `sources` and
        // `recommendedModels` in that order.
        CritiqueResult(labelColor, accentColor, valueColor, critique, audioEvidence, frameEvidence, technicalEvidence)
    }
}

@Composable
private fun CritiqueResult(
    background: Color,
    surfaceAlt1: Color,
    warm: Color,
    critique: VersionCritique,
    artifacts: List<VersionCritiqueEvidence>,
    sources: List<VersionCritiqueEvidence>,
    recommendedModels: List<VersionCritiqueEvidence>,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("", color = warm, style = MaterialTheme.typography.labelMedium)
        Text(
            text = "这段记忆，\n有了自己的色彩。",
            color = background,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 40.sp,
            ),
        )
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = surfaceAlt1,
            border = BorderStroke(1.dp, background),
        ) {
            Text(
                text = "",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                color = background,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The headline is a short form of the feedback from `toCritiqueHighlight`; the full
        // feedback follows in the text section.
        Text(
            text = critique.feedback.toCritiqueHighlight(),
            color = background,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.sp,
            ),
        )
        CritiqueTextSection(
            title = "",
            text = critique.feedback.orEmpty(),
            foreground = background,
            secondary = warm,
            modifier = Modifier.testTag("version_critique_feedback"),
        )
        // The first two evidence sections always render and fall back to their empty text when
        // their list is empty.
        CritiqueEvidenceSection(
            "",
            artifacts,
            "气质描述已包含在完整点评中。",
            background,
            warm,
        )
        CritiqueEvidenceSection(
            "",
            sources,
            "这次点评没有单独标记画面片段。",
            background,
            warm,
        )
        // The technical section renders only when it has items.
        if (recommendedModels.isNotEmpty()) {
            CritiqueEvidenceSection(
                "",
                recommendedModels,
                "",
                background,
                warm,
            )
        }
    }
}

@Composable
private fun CritiqueTextSection(
    title: String,
    text: String,
    foreground: Color,
    secondary: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        HorizontalDivider(color = foreground.copy(alpha = 0.18f))
        Text(title, color = foreground, style = MaterialTheme.typography.titleSmall)
        Text(text, color = secondary, style = MaterialTheme.typography.bodyMedium)
    }
}

// Takes the first non-blank segment of the feedback, capped at 50 characters.
private fun String?.toCritiqueHighlight(): String {
    // Blank or null feedback returns a fixed fallback line instead of an empty highlight.
    val text = this.orEmpty().trim()
    if (text.isEmpty()) return "这部作品已经完成，等待你继续赋予它新的方向。"
    val firstSentence = text
        .split(*charArrayOf())
        .firstOrNull { it.isNotBlank() }
        .orEmpty()
        .trim()
    // Up to 50 characters are kept as is; a 60-character piece keeps its first 50 and gets an
    // ellipsis appended.
    return if (firstSentence.length <= 50) {
        "一句话点评：$firstSentence"
    } else {
        "一句话点评：${firstSentence.take(50)}……"
    }
}

@Composable
private fun CritiqueEvidenceSection(title: String, evidence: List<VersionCritiqueEvidence>, emptyText: String, foreground: Color, secondary: Color) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(7.dp)) {
        HorizontalDivider(color = foreground.copy(alpha = 0.18f)); Text(title, color = foreground, style = MaterialTheme.typography.titleSmall)
        if (evidence.isEmpty()) Text(emptyText, color = secondary, style = MaterialTheme.typography.bodySmall)
        else evidence.forEach { item -> Text(item.timeLabel(), color = foreground, style = MaterialTheme.typography.labelMedium); Text(item.summary, color = secondary, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun ExportStatus(state: VersionExportUiState) {
    // Each export phase maps to one status line; IDLE maps to null and draws nothing.
    val message = when (state.phase) {
        VersionExportPhase.IDLE -> null
        VersionExportPhase.SAVING -> "正在保存当前版本"
        // After a closed picker the destination prompt text changes so the user knows they can
        // choose again.
        VersionExportPhase.NEEDS_DESTINATION -> if (state.destinationSelectionCanceled) "尚未选择保存位置，可以重新选择" else "请选择保存位置"
        // The receipt's own confirmation text is preferred when present.
        VersionExportPhase.SAVED -> state.receipt?.confirmationText ?: "保存完成"
        VersionExportPhase.FAILED -> state.failureCode.toExportFailureMessage(state.retryable)
    }
    message ?: return
    Text(message, modifier = Modifier.testTag("version_export_status"), color = if (state.phase == VersionExportPhase.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Outside the destination and saved phases the label depends on the device: API 28 (P) and below
 * gets one label, newer levels get the other.
 */
private fun exportButtonLabel(phase: VersionExportPhase, apiLevel: Int): String = when (phase) {
    VersionExportPhase.NEEDS_DESTINATION -> "选择保存位置"
    VersionExportPhase.SAVED -> "已保存"
    else -> if (apiLevel <= Build.VERSION_CODES.P) "保存到所选位置" else "保存到系统相册"
}

/**
 * Maps playback failures to overlay text; null means no overlay, and rejected failures are told
 * apart by their server code with a generic fallback.
 */
private fun CreationFailure?.toPlaybackMessage(): String? = when (this) {
    null -> null; CreationFailure.Offline -> "网络暂时不可用，已保留播放位置"
    CreationFailure.AuthenticationRequired, CreationFailure.IdentityRevoked -> "登录状态已失效，请重新进入后播放"
    is CreationFailure.Conflict -> "版本状态已变化，请返回后重新打开"
    is CreationFailure.Rejected -> when (code) {
        "playback_access_expired" -> "播放地址已失效，请手动重试"; "playback_artifact_changed" -> "作品文件已变化，请返回后刷新版本"
        "playback_range_unsupported" -> "当前作品暂不支持可靠定位播放"; else -> "当前版本暂时无法播放"
    }
    is CreationFailure.Unknown -> "播放服务暂时无法确认结果"
}

/**
 * Known export codes get specific text; any other code, or null, falls back on `retryable` to
 * choose between a retry hint and a final message.
 */
private fun String?.toExportFailureMessage(retryable: Boolean): String = when (this) {
    "export_destination_mismatch" -> "当前系统的保存位置不匹配"
    "export_artifact_unsupported" -> "当前作品格式暂不支持保存"
    "export_artifact_changed" -> "作品文件已变化，请返回后刷新版本"
    "export_recovery_failed" -> "保存状态恢复失败，请稍后重试"
    else -> if (retryable) "保存未完成，可以重试" else "当前版本无法保存"
}

/**
 * Maps critique failures to text; unknown failures and null share one message, and unlisted
 * rejection codes share a generic one.
 */
private fun CreationFailure?.toCritiqueFailureMessage(): String = when (this) {
    CreationFailure.AuthenticationRequired,
    CreationFailure.IdentityRevoked -> "当前会话已失效，请重新进入后再试。"
    CreationFailure.Offline -> "网络暂时不可用，成片和其他操作均已保留。"
    is CreationFailure.Conflict -> "版本状态已变化，请刷新后重新发起点评。"
    is CreationFailure.Rejected -> when (code) {
        "critique_media_unavailable" -> "成片暂时无法提供给点评服务。"
        "critique_artifact_changed" -> "作品版本已变化，请重新打开当前版本。"
        "critique_evidence_invalid" -> "点评引用的画面或时间标记无效，未展示这次结果。可以重新发起点评。"
        "critique_feedback_invalid" -> "点评内容未通过校验，未展示这次结果。可以重新发起点评。"
        "critique_result_incomplete" -> "点评证据不完整，没有展示不可靠结果。"
        "critique_provider_result_invalid" -> "点评助手返回的格式不正确，可以重新发起点评。"
        "agent_unavailable" -> "点评助手暂时不可用。"
        "critique_checkpoint_unavailable" -> "点评任务状态暂时无法安全保存，请继续核对同一任务。"
        "critique_checkpoint_corrupt" -> "本地点评恢复记录已损坏。为避免重复创建付费任务，已阻止继续操作。"
        "critique_checkpoint_clear_failed" -> "本地点评恢复记录未能清除，仍已阻止继续操作。请重试清除。"
        else -> "点评服务暂时无法完成这次请求。"
    }
    is CreationFailure.Unknown,
    null -> "点评结果暂时无法确认，请稍后重试。"
}

/**
 * Button label per retry action; `NONE` yields null, which hides the retry button.
 */
private fun VersionCritiqueRetryAction.actionLabel(): String? = when (this) {
    VersionCritiqueRetryAction.NONE -> null
    VersionCritiqueRetryAction.REQUEST_QUOTE -> "重新检查点评条件"
    VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT -> "重新发起点评"
    VersionCritiqueRetryAction.REFRESH_EXISTING_JOB -> "刷新当前点评"
    VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION -> "继续核对点评任务"
    VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT -> "清除本地记录并重新开始"
}

/**
 * `REQUEST_QUOTE` and `REQUEST_NEW_ATTEMPT` both run the quote request; `NONE` returns null so no
 * button is drawn.
 */
private fun VersionCritiqueRetryAction.callback(
    onRequestQuote: () -> Unit,
    onRefresh: () -> Unit,
    onRetryStart: () -> Unit,
    onClearCorruptCheckpoint: () -> Unit,
): (() -> Unit)? = when (this) {
    VersionCritiqueRetryAction.NONE -> null
    VersionCritiqueRetryAction.REQUEST_QUOTE,
    VersionCritiqueRetryAction.REQUEST_NEW_ATTEMPT -> onRequestQuote
    VersionCritiqueRetryAction.REFRESH_EXISTING_JOB -> onRefresh
    VersionCritiqueRetryAction.RESUBMIT_SAME_OPERATION -> onRetryStart
    VersionCritiqueRetryAction.CLEAR_CORRUPT_CHECKPOINT -> onClearCorruptCheckpoint
}

private fun VersionCritiqueEvidence.timeLabel(): String {
    // Uses the frame time when present, else the start time, in whole seconds and never below 0:
    // 125_900 ms gives "2:05".
    val totalSeconds = ((frameMillis ?: inMillis) / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "${minutes}:${seconds.toString().padStart(2, '0')}"
}

private fun Long.toDurationLabel(): String {
    // Truncates to whole seconds and clamps negatives to 0: 65_400 ms gives "1:05", and -300 gives
    // "0:00".
    val totalSeconds = (this / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * Clamps a position into 0..duration, e.g. 12_500 with duration 10_000 gives 10_000 and -200 gives
 * 0.
 */
fun displayPlaybackPosition(positionMillis: Long, durationMillis: Long): Long {
    // A zero or negative duration throws IllegalArgumentException, so callers pass a positive
    // duration.
    require(durationMillis > 0L) { "Playback duration must be positive" }
    return positionMillis.coerceIn(0L, durationMillis)
}

/**
 * Walks the cause chain from this exception; the first HTTP response-code error found decides the
 * answer, true only for 401 or 403.
 */
internal fun PlaybackException.isCredentialExpired(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) {
            return current.responseCode == 401 || current.responseCode == 403
        }
        current = current.cause
    }
    // No HTTP response-code error anywhere in the chain means the failure is not treated as
    // expired credentials.
    return false
}

internal fun PlaybackException.isNetworkFailure(): Boolean {
    // Only the unspecified IO code and the two network connection codes count as network failures;
    // every other error code returns false.
    return when (errorCode) {
        PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> true
        else -> false
    }
}
