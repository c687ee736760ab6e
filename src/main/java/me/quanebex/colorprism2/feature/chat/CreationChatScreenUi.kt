/*
 * Renders one project's chat workspace in Jetpack Compose. The top-level composable collects state
 * from the chat view model and several state holders, and starts background work tied to
 * composition and to the lifecycle. Its body switches between a conversation list and a storyboard
 * panel. Locally remembered flags decide which dialogs are open; the dialogs read the same
 * ChatUiState snapshot and send user actions back to the view model, the repository or the
 * holders, mostly in coroutines launched from a composition-bound scope. Private composables below
 * draw each region, and two extension functions turn failure and validation values into on-screen
 * text.
 */
package me.quanebex.colorprism2.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.AudioRepository
import me.quanebex.colorprism2.creation.api.BgmTrack
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.CreationResult
import me.quanebex.colorprism2.creation.api.DraftScene
import me.quanebex.colorprism2.creation.api.GenerationRecoveryRepository
import me.quanebex.colorprism2.creation.api.JobId
import me.quanebex.colorprism2.creation.api.OriginalAudioModeRequest
import me.quanebex.colorprism2.creation.api.ProjectAssetId
import me.quanebex.colorprism2.creation.api.ProjectAssetIngestStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetMediaType
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.creation.api.SceneGenerationMode
import me.quanebex.colorprism2.creation.api.SceneId
import me.quanebex.colorprism2.creation.api.SceneSourceMode
import me.quanebex.colorprism2.creation.api.SceneTextField
import me.quanebex.colorprism2.creation.api.VersionId
import me.quanebex.colorprism2.feature.chat.`ComposableSingletons$CreationChatScreenKt` as ChatTexts
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/**
 * The chat workspace of one project (route "chat/{projectId}"): the conversation with the planning
 * assistant, proposals, jobs and generation, the composer, and the storyboard panel with its shot
 * editors. The graph hands it the back action, opening a version, opening a job's recovery and
 * adding material through the ProjectPhoto route (project and the revision it expects).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreationChatScreen(
    projectId: ProjectId,
    onBack: () -> Unit,
    onOpenVersion: (ProjectId, VersionId) -> Unit,
    onOpenRecovery: (ProjectId, JobId) -> Unit,
    onAddProjectAssets: (ProjectId, Long) -> Unit,
    viewModel: ChatViewModel = koinInject(parameters = { parametersOf(projectId) }),
    previewStateHolder: PreviewStateHolder = koinInject(parameters = { parametersOf(projectId) }),
    candidateStateHolder: SceneCandidateStateHolder = koinInject(parameters = { parametersOf(projectId) }),
    templateSaveStateHolder: TemplateSaveStateHolder = koinInject(),
    thumbnailLoader: StoryboardThumbnailLoader = koinInject(),
    previewThumbnailLoader: PreviewThumbnailLoader = koinInject(),
    repository: CreationRepository = koinInject(),
    generationRecoveryRepository: GenerationRecoveryRepository = koinInject(),
    audioRepository: AudioRepository = koinInject(),
) {
    // The State object is kept, not only its value, because syncSceneCandidates and saveTemplate
    // receive the holder itself and can read whatever value is current when they run, rather than
    // the snapshot captured in this composition.
    val stateHolder = viewModel.state.collectAsStateWithLifecycle()
    // Snapshot for this composition; every branch below reads this one value, so all regions drawn
    // in one pass agree with each other.
    val state = stateHolder.value
    val previewStates by previewStateHolder.state.collectAsStateWithLifecycle()
    val candidateStates by candidateStateHolder.state.collectAsStateWithLifecycle()
    val templateSave by templateSaveStateHolder.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val workspace = state.workspace
    val draft = workspace?.draft
    // Capability decision derived from the state; it gates the image preview feature in the
    // storyboard and the background-music button in settings.
    val decision = state.capabilityDecision()

    // rememberSaveable flags survive configuration changes and saved-state restoration, so the
    // storyboard view and the settings dialog come back after recreation.
    var storyboardOpen by rememberSaveable { mutableStateOf(false) }
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    // Plain remember: these dialog flags are lost on recreation, so a half-finished audio or
    // template flow reopens closed.
    val audioOpen = remember { mutableStateOf(false) }
    val templateSavePrompt = remember { mutableStateOf(false) }
    val templateSaveNoticeOpen = remember { mutableStateOf(false) }
    var composerAssetsOpen by rememberSaveable { mutableStateOf(false) }
    // Selection state for batch deletion in the storyboard panel; it lives here rather than in the
    // panel, so closing and reopening the panel in the same composition keeps it.
    val selectionMode = remember { mutableStateOf(false) }
    val deleteConfirmationVisible = remember { mutableStateOf(false) }
    // Holds raw scene id strings; the delete dialog wraps them back into SceneId at confirm time.
    val selectedSceneIds = remember { mutableStateListOf<String>() }
    // Background-music catalog cached for the life of this composition; the loading effect below
    // skips the fetch once it is non-empty.
    var bgmCatalog by remember { mutableStateOf<List<BgmTrack>>(emptyList()) }
    var catalogLoading by remember { mutableStateOf(false) }
    var catalogError by remember { mutableStateOf<String?>(null) }
    // Shared by the composer text field and the asset toggle action, so choosing an image from the
    // picker can move focus back to the text field.
    val composerFocusRequester = remember { FocusRequester() }

    // Resume: the composer draft, capabilities, an unsettled draft revision and generation.
    LaunchedEffect(viewModel) {
        // Each task runs in its own child coroutine of the effect, so one long-running collector
        // does not hold up the others; all are cancelled together if the view model instance
        // changes or the screen leaves composition.
        launch { viewModel.restoreComposer() }
        launch { viewModel.refreshCapabilities() }
        launch { viewModel.reconcileLatestDraftRevision() }
        launch { viewModel.trackLatestGenerationUntilSettled() }
        // Feeds repository streams into the view model; the workspace stream drops nulls, so
        // onWorkspace is only ever given a loaded workspace.
        launch { repository.observePendingCommands().collect(viewModel::onPendingCommands) }
        launch { repository.observeWorkspace(projectId).filterNotNull().collect(viewModel::onWorkspace) }
        // Runs in the effect's own coroutine and suspends for as long as the effect lives.
        // distinctUntilChanged means reconcilePendingDraftRevision fires only when the value
        // derived by ChatScreenDraftMapFlow changes, not on every state emission, and
        // filterNotNull skips states where nothing is derived.
        ChatScreenDraftMapFlow(viewModel.state).distinctUntilChanged().filterNotNull()
            .collect { viewModel.reconcilePendingDraftRevision(it) }
    }
    // Restores preview state once per holder instance; it is not repeated on recomposition.
    LaunchedEffect(previewStateHolder) { previewStateHolder.restore() }
    // The workspace is kept in sync only while the screen is started.
    LifecycleStartEffect(viewModel) {
        // The job uses the composition scope, not the effect, so it must be cancelled by hand on
        // stop; each later start launches a fresh job.
        val syncJob = scope.launch { viewModel.synchronizeWorkspaceWhileVisible() }
        onStopOrDispose { syncJob.cancel() }
    }
    // The planning stream of a pending message, with a refresh loop as fallback.
    val planningOperationId = state.interaction.assistantPending?.clientOperationId
        ?: (state.messageSubmission as? MessageSubmissionState.Queued)?.clientOperationId
    // Keyed on the operation id, so a new pending message stops the old stream and refresh jobs
    // and starts new ones; when the id becomes null both are torn down.
    LifecycleStartEffect(viewModel, planningOperationId) {
        // No stream is opened without a pending operation; streamJob is then null, which the
        // cleanup handles with a safe call.
        val streamJob = planningOperationId?.let { scope.launch { viewModel.observePendingPlanningStream() } }
        // Always launched so cleanup can cancel it without a null check; with no operation id its
        // body does nothing and the job finishes at once.
        val planningRefreshJob = scope.launch {
            if (planningOperationId != null) viewModel.refreshPlanningUntilSettled(null)
        }
        onStopOrDispose {
            streamJob?.cancel()
            planningRefreshJob.cancel()
        }
    }
    // Keyed on the draft object, so each new draft revision realigns preview state with the
    // revision and refreshes scene candidates; a null draft also triggers it.
    LaunchedEffect(draft) {
        previewStateHolder.synchronizeRevision(draft)
        syncSceneCandidates(scope, stateHolder, candidateStateHolder)
    }
    // Re-runs each time the audio dialog flag flips. Closing returns early, and so does any
    // opening after a successful load, so the catalog is fetched at most once per composition.
    // After a failure the list stays empty and the next opening tries again.
    LaunchedEffect(audioOpen.value) {
        if (!audioOpen.value || bgmCatalog.isNotEmpty()) return@LaunchedEffect
        catalogLoading = true
        when (val result = audioRepository.listBgmTracks()) {
            is CreationResult.Success -> {
                // A successful load clears any earlier error, so a retry that works removes the
                // message.
                bgmCatalog = result.value.items
                catalogError = null
            }
            is CreationResult.Failure -> catalogError = "背景音乐目录暂不可用"
        }
        // Runs after either branch, so the loading indicator ends on success and on failure alike.
        catalogLoading = false
    }

    // Editing needs a loaded draft, no write lock from an ongoing mutation, and a scene count that
    // StoryboardCurtainPolicy accepts; the storyboard toolbar and the scene item content both use
    // this flag.
    val editingEnabled = draft != null && !state.draftMutation.isWriteLocked() &&
        StoryboardCurtainPolicy.canEditDraft(draft.scenes.size)

    // The top bar toggles the storyboard and opens settings; the composer sits in the bottom bar,
    // so it stays visible over either body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ChatTexts.topBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ChatTexts.topBarBackIcon) },
                actions = {
                    IconButton(onClick = { storyboardOpen = !storyboardOpen }, content = ChatTexts.viewStoryboardIcon)
                    IconButton(onClick = { settingsOpen = true }, content = ChatTexts.creationSettingsIcon)
                },
            )
        },
        bottomBar = {
            ChatComposer(
                state = state,
                viewModel = viewModel,
                thumbnailLoader = thumbnailLoader,
                focusRequester = composerFocusRequester,
                onOpenAssets = { composerAssetsOpen = true },
                onSend = { scope.launch { SendMessageAction(viewModel).invoke(this) } },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Needs both the flag and a draft. If the storyboard is toggled on before a draft
            // exists, the conversation stays visible, and the panel appears on its own once a
            // draft arrives because the flag is still true.
            if (storyboardOpen && draft != null) {
                // Closing the panel also clears scene highlights, so changed-scene marks do not
                // carry over to the next time it is opened.
                StoryboardPanel(
                    state = state,
                    viewModel = viewModel,
                    editingEnabled = editingEnabled,
                    previewStates = previewStates,
                    candidateStates = candidateStates,
                    previewEnabled = decision.imagePreview == ChatCapabilityGate.ALLOWED,
                    thumbnailLoader = thumbnailLoader,
                    previewThumbnailLoader = previewThumbnailLoader,
                    selectionMode = selectionMode,
                    deleteConfirmationVisible = deleteConfirmationVisible,
                    selectedSceneIds = selectedSceneIds,
                    onClose = {
                        storyboardOpen = false
                        viewModel.clearSceneHighlights()
                    },
                    onReference = { scene -> viewModel.referenceScene(scene.id, draft.revision) },
                    onRequestDirectorEdit = { scene -> viewModel.requestDirectorEdit(scene.id, draft.revision) },
                    onRequestPreview = { scene -> scope.launch { requestAndTrackPreview(previewStateHolder, scene, draft) } },
                    onAuthorizePreview = { scene -> scope.launch { authorizeAndTrackPreview(previewStateHolder, scene, draft) } },
                    onAdoptPreview = { scene ->
                        scope.launch {
                            // Each storyboard callback captures the draft from this composition,
                            // so actions are tied to the revision the user was looking at when
                            // tapping; adopting a preview also gets the repository and the view
                            // model to resynchronise the revision.
                            adoptAndSynchronizeRevision(previewStateHolder, scene, draft, repository, projectId.value, viewModel)
                        }
                    },
                    onSelectCandidate = { scene, candidateId ->
                        scope.launch {
                            // Candidate selection passes the same captured draft and the raw
                            // project id string to the helper along with the chosen candidate id.
                            selectAndRefreshCandidate(candidateStateHolder, scene, candidateId, draft, repository, projectId.value, viewModel)
                        }
                    },
                    onRedoCandidate = { scene ->
                        scope.launch {
                            // Redo also gets the generation recovery repository; argument order
                            // differs from the two helpers above, so check it against the helper's
                            // signature when editing.
                            redoSceneCandidate(repository, projectId.value, draft, candidateStateHolder, scene, generationRecoveryRepository)
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // Shown when the storyboard is closed or no draft exists. Version opening goes
                // through OpenVersionAction with the raw project id, while recovery wraps the
                // typed ProjectId itself.
                ConversationList(
                    state = state,
                    viewModel = viewModel,
                    thumbnailLoader = thumbnailLoader,
                    onOpenStoryboard = { storyboardOpen = true },
                    onOpenVersion = OpenVersionAction(projectId.value, onOpenVersion),
                    onOpenRecovery = { jobId -> onOpenRecovery(projectId, jobId) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    // Settings dialog: each button first closes it, then starts its own flow, so only one dialog
    // from this group is open at a time.
    if (settingsOpen) {
        AlertDialog(
            onDismissRequest = { settingsOpen = false },
            title = ChatTexts.settingsDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Hands the current revision to the ProjectPhoto route as the revision it
                    // expects. It stays disabled until the workspace is loaded and the revision is
                    // at least 1, so a revision of 0 cannot be sent.
                    OutlinedButton(
                        onClick = {
                            settingsOpen = false
                            onAddProjectAssets(projectId, state.currentRevision)
                        },
                        enabled = workspace != null && state.currentRevision >= 1L,
                        content = ChatTexts.addProjectAssetsButtonContent,
                    )
                    // Turning audioOpen on also starts the catalog-loading effect above; disabled
                    // without a draft or when the capability decision forbids background music.
                    OutlinedButton(
                        onClick = {
                            settingsOpen = false
                            audioOpen.value = true
                        },
                        enabled = draft != null && decision.canOpenBgm,
                        content = ChatTexts.audioSettingsButtonContent,
                    )
                    // Only opens the prompt; the save itself starts from the prompt's confirm
                    // button.
                    OutlinedButton(
                        onClick = {
                            settingsOpen = false
                            templateSavePrompt.value = true
                        },
                        enabled = draft != null,
                        content = ChatTexts.saveAsTemplateButtonContent,
                    )
                }
            },
            confirmButton = { TextButton(onClick = { settingsOpen = false }, content = ChatTexts.settingsCloseButtonContent) },
        )
    }
    // Also requires a draft and a workspace. If either disappears while open, the dialog hides but
    // audioOpen stays true, so it returns once both are back.
    if (audioOpen.value && draft != null && workspace != null) {
        // Submits through the view model's draft revision submission; both dismissing and a
        // successful save just clear the audio flag.
        AudioSettingsDialog(
            projectId = projectId,
            draft = draft,
            projectAssets = workspace.assets,
            bgmCatalog = bgmCatalog,
            catalogLoading = catalogLoading,
            catalogError = catalogError,
            draftMutation = state.draftMutation,
            onDismiss = { audioOpen.value = false },
            submit = viewModel::submitDraftRevision,
            onRetryDraftSync = { scope.launch { RetryDraftWorkspaceRefreshAction(viewModel).invoke(this) } },
            onSaved = { audioOpen.value = false },
        )
    }
    // Template save prompt, driven by the template save holder's phase, failure and retry flag.
    if (templateSavePrompt.value) {
        // While a save is in progress, outside-tap dismissal, the confirm button and cancel are
        // all disabled, so a second save cannot start.
        val saving = templateSave.phase == TemplateSavePhase.SAVING
        AlertDialog(
            onDismissRequest = { if (!saving) templateSavePrompt.value = false },
            title = ChatTexts.templateSaveDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("当前分镜的结构、节奏和素材要求会保存为模板，可用新的照片重新创作。")
                    // Shows the holder's last failure inside the prompt, so a failed save leaves
                    // the prompt open with the reason.
                    templateSave.failure?.let { Text(it.displayText(), color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(
                    enabled = !saving,
                    onClick = {
                        scope.launch {
                            // retryAvailable is read from the value captured at composition, which
                            // decides between retrying the earlier save and starting a new one.
                            if (templateSave.retryAvailable) {
                                // A non-null result from retry counts as success: the prompt
                                // closes and the saved notice opens. On null both stay as they are
                                // and the failure text remains.
                                if (templateSaveStateHolder.retry() != null) {
                                    templateSavePrompt.value = false
                                    templateSaveNoticeOpen.value = true
                                }
                            } else {
                                // The first save goes through saveTemplate, which gets the state
                                // holder and both flags and so decides itself when to close the
                                // prompt and show the notice.
                                saveTemplate(templateSaveStateHolder, stateHolder, templateSavePrompt, templateSaveNoticeOpen)
                            }
                        }
                    },
                ) { Text(if (saving) "保存中" else if (templateSave.retryAvailable) "重试" else "保存") }
            },
            dismissButton = {
                TextButton(enabled = !saving, onClick = { templateSavePrompt.value = false }, content = ChatTexts.templateSaveCancelButtonContent)
            },
        )
    }
    // Notice with only an OK button; any dismissal just clears its flag.
    if (templateSaveNoticeOpen.value) {
        AlertDialog(
            onDismissRequest = { templateSaveNoticeOpen.value = false },
            title = ChatTexts.templateSavedDialogTitle,
            confirmButton = { TextButton(onClick = { templateSaveNoticeOpen.value = false }, content = ChatTexts.templateSavedOkButtonContent) },
        )
    }
    // Composer image picker; needs a loaded workspace even if the flag is already set.
    if (composerAssetsOpen && workspace != null) {
        // Only image assets whose ingest has finished can be attached to a message; videos and
        // assets still being ingested are left out.
        val assets = workspace.assets.filter {
            it.mediaType == ProjectAssetMediaType.IMAGE && it.ingestStatus == ProjectAssetIngestStatus.READY
        }
        // Done only closes the picker, since each tap on an item toggles the asset at once; the
        // other button closes it and leaves for the ProjectPhoto route with the current revision.
        AlertDialog(
            onDismissRequest = { composerAssetsOpen = false },
            title = ChatTexts.composerAssetsDialogTitle,
            text = {
                LazyVerticalGrid(columns = GridCells.Adaptive(96.dp), modifier = Modifier.heightIn(max = 320.dp)) {
                    // Keyed by asset id so selections stay attached to the right cell when the
                    // list changes. ChatComposerAssetItem returns an item renderer that is called
                    // with this grid item scope and the index.
                    items(assets.size, key = { assets[it].id.value }) { index ->
                        ChatComposerAssetItem(
                            items = assets,
                            state = state,
                            onToggleAsset = { asset -> ToggleAssetAction(viewModel, composerFocusRequester)(asset.id) },
                            thumbnailLoader = thumbnailLoader,
                        )(this, index)
                    }
                }
            },
            confirmButton = { TextButton(onClick = { composerAssetsOpen = false }, content = ChatTexts.composerAssetsDoneButtonContent) },
            dismissButton = {
                TextButton(
                    onClick = {
                        composerAssetsOpen = false
                        onAddProjectAssets(projectId, state.currentRevision)
                    },
                    content = ChatTexts.composerAssetsAddFromAlbumButtonContent,
                )
            },
        )
    }
    // Confirmation appears only while generation awaits confirmation; every other state draws
    // nothing here.
    when (val generation = state.generation) {
        is GenerationUiState.AwaitingConfirmation -> AlertDialog(
            onDismissRequest = viewModel::dismissGeneration,
            title = ChatTexts.generationConfirmDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Scene count falls back to 0 when no draft is loaded.
                    Text("基于 Revision ${generation.quote.expectedRevision} 的 ${draft?.scenes?.size ?: 0} 个分镜")
                    // Cost is in minor units divided by 100, e.g. 1250 shows as 12.5; a null cost
                    // hides the line, and a null currency shows as empty text.
                    generation.quote.estimatedCostMinor?.let { cost ->
                        Text("预计费用 ${cost / 100.0} ${generation.quote.currency.orEmpty()}")
                    }
                    // Extra notice only when the quote says media leaves the app for an external
                    // service.
                    if (generation.quote.sendsMediaToExternalProvider) Text("素材会发送给外部视频生成服务。")
                }
            },
            confirmButton = { Button(onClick = { scope.launch { viewModel.confirmGeneration() } }, content = ChatTexts.confirmGenerationButtonContent) },
            dismissButton = { TextButton(onClick = viewModel::dismissGeneration, content = ChatTexts.reviewAgainButtonContent) },
        )
        else -> Unit
    }
    // Both edit dialogs are shown whenever the state holds an edit session, whether or not the
    // storyboard is open.
    state.sceneEdit?.let { edit -> SceneEditDialog(edit = edit, viewModel = viewModel) }
    // The asset editor checks only the write lock, not the curtain policy used for editingEnabled
    // above. Going to the album first ends the asset edit session, then navigates with the current
    // revision.
    state.sceneAssetEdit?.let { edit ->
        SceneAssetEditDialog(
            state = state,
            edit = edit,
            viewModel = viewModel,
            editingEnabled = !state.draftMutation.isWriteLocked(),
            thumbnailLoader = thumbnailLoader,
            onAddFromAlbum = {
                viewModel.dismissSceneAssetEdit()
                onAddProjectAssets(projectId, state.currentRevision)
            },
        )
    }
}

/**
 * Scrolling conversation body. The order is header, then either a restore placeholder or the
 * loaded content: server messages, optimistic messages, the assistant's pending reply, planning
 * and send results, proposals, jobs, job errors, the generation section and generation progress.
 * Every item after the first has a prefixed key, so a message, a proposal and a job with the same
 * raw id never collide; a LazyColumn fails when two items share a key.
 */
@Composable
private fun ConversationList(
    state: ChatUiState,
    viewModel: ChatViewModel,
    thumbnailLoader: StoryboardThumbnailLoader,
    onOpenStoryboard: () -> Unit,
    onOpenVersion: (VersionId) -> Unit,
    onOpenRecovery: (JobId) -> Unit,
    modifier: Modifier,
) {
    // Composition scope for the proposal, job and quote actions started from items.
    val scope = rememberCoroutineScope()
    val workspace = state.workspace
    val listState = rememberLazyListState()
    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(content = ChatTexts.studioHeaderItem)
        if (workspace == null) {
            item(content = ChatTexts.restoringWorkspaceItem)
            // Without a workspace only the header and the restore placeholder are emitted; nothing
            // below runs.
            return@LazyColumn
        }
        val messages = workspace.messages
        // The hint needs both lists empty, so it vanishes as soon as the first message is sent,
        // before the server confirms it.
        if (messages.isEmpty() && state.interaction.optimisticMessages.isEmpty()) {
            item(content = ChatTexts.emptyConversationHintItem)
        }
        // Lookup maps rebuilt on each run of the list content, handed to every message item so
        // scene and asset references resolve without scanning lists; with duplicate ids
        // associateBy keeps the last entry.
        val draftScenes = workspace.draft?.scenes.orEmpty().associateBy(DraftScene::id)
        val assets = workspace.assets.associateBy { it.id }
        // Message items use the shared WorkspaceMessageItem renderer; tapping an asset in a
        // message toggles it into the composer.
        items(messages.size, key = { "message-${messages[it].id.value}" }) { index ->
            WorkspaceMessageItem(
                items = messages,
                workspace = workspace,
                draftScenes = draftScenes,
                assets = assets,
                thumbnailLoader = thumbnailLoader,
                onSelectAsset = viewModel::toggleComposerAsset,
            )(this, index)
        }
        // Optimistic messages come after server messages and are keyed by client operation id, so
        // each keeps its row while delivery changes.
        val optimistic = state.interaction.optimisticMessages
        items(optimistic.size, key = { "optimistic-${optimistic[it].clientOperationId.value}" }) { index ->
            val message = optimistic[index]
            // Right-aligned bubble in the primary container color, with delivery status below.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(message.text)
                        Text(
                            when (message.delivery) {
                                // Delivery maps to a label; only FAILED uses the error color, the
                                // other two use the muted variant color.
                                OptimisticDelivery.SENDING -> "发送中"
                                OptimisticDelivery.SENT -> "已发送"
                                OptimisticDelivery.FAILED -> "发送失败"
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = if (message.delivery == OptimisticDelivery.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        // Assistant reply in progress: phase label always, streamed text only when not blank, then
        // one line per reported activity.
        state.interaction.assistantPending?.let { pending ->
            item(key = "assistant-pending") {
                Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(pending.phase.label, style = MaterialTheme.typography.labelMedium)
                        if (pending.text.isNotBlank()) Text(pending.text)
                        pending.activities.forEach { activity ->
                            Text(activity.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
        (state.planningRefresh as? PlanningRefreshState.Completed)?.let {
            // Completed planning shows a button that opens the storyboard; failed planning and
            // failed sends each show their reason in the error color.
            item(key = "planning-completed") {
                TextButton(onClick = onOpenStoryboard, content = ChatTexts.viewPlanButtonContent)
            }
        }
        (state.planningRefresh as? PlanningRefreshState.Failed)?.let { failed ->
            item(key = "planning-failed") { Text(failed.reason.displayText(), color = MaterialTheme.colorScheme.error) }
        }
        (state.messageSubmission as? MessageSubmissionState.Failed)?.let { failed ->
            item(key = "message-failed") { Text(failed.reason.displayText(), color = MaterialTheme.colorScheme.error) }
        }
        // Pending proposals, each with accept and reject actions run in coroutines; the shared
        // proposal decision state goes to every card.
        val proposals = workspace.pendingProposals
        items(proposals.size, key = { "proposal-${proposals[it].id}" }) { index ->
            ProposalCardItem(
                items = proposals,
                proposalDecision = state.proposalDecision,
                onRejectProposal = { proposal -> scope.launch { RejectProposalAction(viewModel, proposal).invoke(this) } },
                onAcceptProposal = { proposal -> scope.launch { AcceptProposalAction(viewModel, proposal).invoke(this) } },
            )(this, index)
        }
        // The jobs header appears only when there is at least one active job.
        val jobs = workspace.activeJobs
        if (jobs.isNotEmpty()) item(key = "jobs-header", content = ChatTexts.jobsHeaderItem)
        // Job cards get the recoverable scene ids and the ids being cancelled, so a card can offer
        // recovery and show a cancel already in flight.
        items(jobs.size, key = { "job-${jobs[it].id.value}" }) { index ->
            JobCardItem(
                items = jobs,
                workspace = workspace,
                recoverableSceneIds = state.recoverableSceneIds,
                cancelingJobIds = state.cancelingJobIds,
                onCancelJob = { jobId -> scope.launch { viewModel.cancelJob(jobId) } },
                onOpenRecovery = onOpenRecovery,
            )(this, index)
        }
        // One job action failure shown below the job list.
        state.jobActionFailure?.let { failure ->
            item(key = "job-failure") { Text(failure.displayText(), color = MaterialTheme.colorScheme.error) }
        }
        // Generation can start only if the draft exists and has at least one scene.
        item(key = "generation") {
            GenerationSection(
                generation = state.generation,
                canGenerate = workspace.draft?.scenes?.isNotEmpty() == true,
                onRequestQuote = { scope.launch { RequestGenerationQuoteAction(viewModel).invoke(this) } },
                onOpenVersion = onOpenVersion,
            )
        }
        // Progress is shown for submitting, queued, waiting, polling and recovering generations;
        // other states add nothing.
        when (val progress = state.generation) {
            is GenerationUiState.Submitting, is GenerationUiState.Queued, is GenerationUiState.WaitingForSubmission,
            is GenerationUiState.Polling, is GenerationUiState.Recovering,
            -> {
                // Only a polling job that allows cancelling gets the stop button, and it stays
                // disabled while that job's id is among the jobs being cancelled, so a second tap
                // cannot send another request.
                item(key = "generation-progress", content = ChatTexts.generationProgressItem)
                (progress as? GenerationUiState.Polling)?.job?.takeIf { it.canCancel }?.let { job ->
                    item(key = "generation-cancel") {
                        OutlinedButton(
                            onClick = { scope.launch { CancelJobFromPanelAction(viewModel, job).invoke(this) } },
                            enabled = job.id !in state.cancelingJobIds,
                            content = ChatTexts.stopProductionButtonContent,
                        )
                    }
                }
            }
            else -> Unit
        }
    }
}

/**
 * Generation status line plus the start button. Each state has its own text: the ready state
 * offers playback of the produced version, and a blocked quote lists every blocking issue, showing
 * the code when an issue has no message.
 */
@Composable
private fun GenerationSection(
    generation: GenerationUiState,
    canGenerate: Boolean,
    onRequestQuote: () -> Unit,
    onOpenVersion: (VersionId) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (generation) {
            is GenerationUiState.Ready -> Button(onClick = { onOpenVersion(generation.versionId) }, content = ChatTexts.playVersionButtonContent)
            GenerationUiState.LoadingQuote -> Text("正在确认生成范围")
            GenerationUiState.UnsentInput -> Text("输入框里还有未发送的内容，请先发送或清空。", color = MaterialTheme.colorScheme.error)
            is GenerationUiState.Blocked -> generation.quote.blockingIssues.forEach { issue ->
                Text(issue.message ?: issue.code, color = MaterialTheme.colorScheme.error)
            }
            is GenerationUiState.CapabilityBlocked -> Text(generation.gate.message(), color = MaterialTheme.colorScheme.error)
            is GenerationUiState.Failed -> Text(generation.reason.displayText(), color = MaterialTheme.colorScheme.error)
            is GenerationUiState.Polling -> Text("成片制作中 · 第 ${generation.attempt} 次查询")
            is GenerationUiState.Recovering -> Text("正在恢复制作状态 · 第 ${generation.attempt} 次查询")
            else -> Unit
        }
        // States in which a new generation may be requested. Loading a quote, awaiting
        // confirmation and every in-progress state hide the button, so a second quote cannot be
        // asked for while one is active.
        val idle = generation is GenerationUiState.Idle || generation is GenerationUiState.Blocked ||
            generation is GenerationUiState.Failed || generation is GenerationUiState.UnsentInput ||
            generation is GenerationUiState.CapabilityBlocked || generation is GenerationUiState.Ready
        // e.g. a Failed generation on a draft with three scenes shows the error text and the start
        // button together.
        if (idle && canGenerate) {
            OutlinedButton(onClick = onRequestQuote) { Text("生成成片") }
        }
    }
}

/**
 * Bottom composer: quick suggestions, a scene reference row, attached image chips, then the input
 * row with the add-image and send buttons.
 */
@Composable
private fun ChatComposer(
    state: ChatUiState,
    viewModel: ChatViewModel,
    thumbnailLoader: StoryboardThumbnailLoader,
    focusRequester: FocusRequester,
    onOpenAssets: () -> Unit,
    onSend: () -> Unit,
) {
    val workspace = state.workspace
    // Recomputed only when the draft or the message list changes, and built only from the contents
    // of user messages.
    val suggestions = remember(workspace?.draft, workspace?.messages) {
        chatQuickSuggestions(
            workspace?.draft,
            workspace?.messages.orEmpty().filter { it.role == me.quanebex.colorprism2.creation.api.MessageRole.USER }.map { it.content },
        )
    }
    Surface(tonalElevation = 3.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Suggestions appear only while the input is blank and the workspace is loaded;
            // choosing one goes through onComposerChanged, the same path as typing.
            if (state.composerText.isBlank() && workspace != null) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(suggestions.size) { index ->
                        ChatComposerSuggestionItem(suggestions, viewModel::onComposerChanged)(this, index)
                    }
                }
            }
            (state.composerReference as? me.quanebex.colorprism2.creation.api.MessageReference.Scene)?.let { reference ->
                val scene = workspace?.draft?.scenes?.firstOrNull { it.id == reference.sceneId }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Position is zero-based, so position 0 shows as shot 1. A scene missing from
                    // the current draft falls back to a generic label, and an invalid reference
                    // gets an extra suffix.
                    Text(
                        "引用 ${scene?.let { "第${it.position + 1}镜 ${it.title}" } ?: "分镜"}" +
                            if (state.composerReferenceStatus == ComposerReferenceStatus.INVALID) " · 已失效" else "",
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = ClearReferenceReference(viewModel), content = ChatTexts.clearReferenceIcon)
                }
                // The override checkbox is shown only while a scene is referenced.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = state.allowAgentOverrideUserEdits, onCheckedChange = viewModel::setAllowAgentOverrideUserEdits)
                    ChatTexts.allowOverrideEditsLabel()
                }
            }
            // Attached images, looked up by id in the workspace assets; an id not found there
            // gives AssetThumbnail a null asset.
            if (state.composerAssetIds.isNotEmpty()) {
                val assets = workspace?.assets.orEmpty().associateBy { it.id }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(state.composerAssetIds.size) { index ->
                        val assetId = state.composerAssetIds[index]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AssetThumbnail(
                                asset = assets[assetId],
                                catalogStoryId = workspace?.project?.catalogStoryId?.value,
                                thumbnailLoader = thumbnailLoader,
                                modifier = Modifier.size(40.dp),
                            )
                            // Each chip removes its own asset id from the composer.
                            IconButton(onClick = { ClearComposerAsset(viewModel)(assetId) }, content = ChatTexts.removeComposerImageIcon)
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Adding images needs a loaded workspace, since the picker is built from workspace
                // assets.
                IconButton(onClick = onOpenAssets, enabled = workspace != null, content = ChatTexts.addImageIcon)
                OutlinedTextField(
                    value = state.composerText,
                    onValueChange = ComposerChangedReference(viewModel),
                    placeholder = ChatTexts.composerPlaceholder,
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    maxLines = 4,
                )
                // Sending is blocked while a submission is submitting or queued, so one message
                // cannot be sent twice.
                val sending = state.messageSubmission is MessageSubmissionState.Submitting ||
                    state.messageSubmission is MessageSubmissionState.Queued
                // Text or attachments is enough: blank text with one attached image still enables
                // send.
                IconButton(
                    onClick = onSend,
                    enabled = !sending && (state.composerText.isNotBlank() || state.composerAssetIds.isNotEmpty()),
                    content = ChatTexts.sendMessageIcon,
                )
            }
        }
    }
}

/**
 * Storyboard editor for the current draft. It shows a toolbar that switches between normal and
 * batch-selection modes, a draft mutation status line, and the ordered scene list. Selection state
 * is owned by the caller and changed here through the leave-selection and toggle actions. Deletion
 * goes through a confirmation dialog.
 */
@Composable
private fun StoryboardPanel(
    state: ChatUiState,
    viewModel: ChatViewModel,
    editingEnabled: Boolean,
    previewStates: Map<String, ScenePreviewUiState>,
    candidateStates: Map<String, SceneCandidateUiState>,
    previewEnabled: Boolean,
    thumbnailLoader: StoryboardThumbnailLoader,
    previewThumbnailLoader: PreviewThumbnailLoader,
    selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    deleteConfirmationVisible: androidx.compose.runtime.MutableState<Boolean>,
    selectedSceneIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    onClose: () -> Unit,
    onReference: (DraftScene) -> Unit,
    onRequestDirectorEdit: (DraftScene) -> Unit,
    onRequestPreview: (DraftScene) -> Unit,
    onAuthorizePreview: (DraftScene) -> Unit,
    onAdoptPreview: (DraftScene) -> Unit,
    onSelectCandidate: (DraftScene, String) -> Unit,
    onRedoCandidate: (DraftScene) -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // Renders nothing without a workspace and a draft; the caller already checks the draft, so
    // this matters only when the workspace is missing.
    val workspace = state.workspace ?: return
    val draft = workspace.draft ?: return
    // Sorted by position and remembered per draft, so list order and move indexes follow positions
    // rather than the stored list order.
    val scenes = remember(draft) { draft.scenes.sortedBy { it.position } }
    // Ids of scenes whose original audio mode is KEEP, passed to the toggle action and to the
    // scene items.
    val originalAudioSceneIds = remember(draft) {
        draft.outputSettings.audio.originalAudio
            .filter { it.mode == OriginalAudioModeRequest.KEEP }
            .mapTo(HashSet()) { it.sceneId.value }
    }
    // One action shared by the cancel button and the delete confirmation, built on the same
    // selection list and flags the caller owns.
    val leaveSelection = LeaveSelectionModeAction(selectedSceneIds, selectionMode, deleteConfirmationVisible)
    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = ChatTexts.backToChatIcon)
            // Header shows the draft revision and the scene count.
            Text("分镜 · R${draft.revision} · ${draft.scenes.size} 镜", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (selectionMode.value) {
                // Select all goes through the same toggle action as a single tap, and only for
                // scenes not yet selected, so it never deselects anything.
                TextButton(
                    onClick = {
                        scenes.forEach { scene ->
                            if (scene.id.value !in selectedSceneIds) ToggleSceneSelectionAction(scene, selectedSceneIds, originalAudioSceneIds, draft)()
                        }
                    },
                    content = StoryboardCurtainComposables.selectAllText,
                )
                // Delete is enabled only when StoryboardCurtainPolicy accepts the selected count
                // against the total scene count.
                IconButton(
                    onClick = { deleteConfirmationVisible.value = true },
                    enabled = StoryboardCurtainPolicy.canDeleteSelection(selectedSceneIds.size, draft.scenes.size),
                    content = StoryboardCurtainComposables.deleteSelectedIcon,
                )
                TextButton(onClick = leaveSelection, content = StoryboardCurtainComposables.cancelText)
            } else {
                // Undo needs editing to be allowed and an undo target revision; adding a scene
                // also needs the policy to accept the current count.
                IconButton(
                    onClick = { scope.launch { undoLastRevisionAction(viewModel) } },
                    enabled = editingEnabled && state.undoTargetRevisionId != null,
                    content = StoryboardCurtainComposables.undoIcon,
                )
                IconButton(
                    onClick = { scope.launch { insertScene(viewModel) } },
                    enabled = editingEnabled && StoryboardCurtainPolicy.canAddScene(draft.scenes.size),
                    content = StoryboardCurtainComposables.addIcon,
                )
                // Batch selection is not entered while editing is disabled.
                TextButton(onClick = { selectionMode.value = true }, enabled = editingEnabled, content = StoryboardCurtainComposables.batchSelectText)
                // This button calls the same onClose as the back arrow.
                IconButton(onClick = onClose, content = StoryboardCurtainComposables.discardDraftIcon)
            }
        }
        // Mutation status line. SyncFailed offers a workspace resync and Failed shows the reason;
        // Idle shows nothing, and any other state shows a saving label.
        when (val mutation = state.draftMutation) {
            is DraftMutationState.SyncFailed -> Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("分镜已保存，同步失败", color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { scope.launch { RetryDraftWorkspaceRefreshAction(viewModel).invoke(this) } }, content = ChatTexts.resyncDraftButtonContent)
            }
            is DraftMutationState.Failed -> Text(mutation.reason.displayText(), color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            DraftMutationState.Idle -> Unit
            else -> Text("正在保存分镜修改", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 16.dp))
        }
        HorizontalDivider()
        // Item renderer built once per composition of the panel, with all scene callbacks;
        // candidate actions are enabled by the same flag as editing.
        val content = StoryboardCurtainItemContent(
            items = scenes,
            selectedSceneIds = selectedSceneIds,
            originalAudioSceneIds = originalAudioSceneIds,
            draft = draft,
            assetsById = workspace.assets.associateBy { it.id.value },
            catalogStoryId = workspace.project.catalogStoryId?.value.orEmpty(),
            thumbnailLoader = thumbnailLoader,
            editingEnabled = editingEnabled,
            highlightedSceneIds = state.changedSceneIds,
            onEditAssets = { scene -> viewModel.beginSceneAssetEdit(scene, draft.revision) },
            onEditScene = { scene -> viewModel.beginSceneEdit(scene, draft.revision) },
            onDeleteScene = { scene -> scope.launch { viewModel.deleteScene(scene.id) } },
            onMoveScene = { scene, offset ->
                scope.launch { viewModel.moveScene(scene.id, scenes.indexOf(scene) + offset) }
            },
            onReference = onReference,
            onRequestDirectorEdit = onRequestDirectorEdit,
            previewStates = previewStates,
            previewEnabled = previewEnabled,
            previewThumbnailLoader = previewThumbnailLoader,
            onRequestPreview = onRequestPreview,
            onAuthorizePreview = onAuthorizePreview,
            onAdoptPreview = onAdoptPreview,
            candidateStates = candidateStates,
            candidateEnabled = editingEnabled,
            onSelectCandidate = onSelectCandidate,
            onRedoCandidate = onRedoCandidate,
            selectionMode = selectionMode,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keyed by scene id so a moved scene keeps its item state.
            items(scenes.size, key = { scenes[it].id.value }) { index -> content(this, index) }
        }
    }
    // Title shows how many scenes are selected.
    if (deleteConfirmationVisible.value) {
        AlertDialog(
            onDismissRequest = { deleteConfirmationVisible.value = false },
            title = { Text("删除 ${selectedSceneIds.size} 个分镜？") },
            text = StoryboardCurtainComposables.newRevisionHint,
            confirmButton = {
                Button(
                    onClick = {
                        val ids = selectedSceneIds.mapTo(HashSet()) { SceneId(it) }
                        leaveSelection()
                        scope.launch { viewModel.deleteScenes(ids) }
                    },
                    content = StoryboardCurtainComposables.deleteText,
                )
            },
            dismissButton = { TextButton(onClick = { deleteConfirmationVisible.value = false }, content = StoryboardCurtainComposables.cancelTextSecond) },
        )
    }
}

@Composable
private fun SceneEditDialog(edit: SceneEditState, viewModel: ChatViewModel) {
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = viewModel::dismissSceneEdit,
        title = { Text("编辑第${edit.scene.position + 1}镜") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    value = edit.title,
                    onValueChange = { viewModel.setSceneEditText(SceneTextField.TITLE, it) },
                    label = ChatTexts.sceneTitleLabel,
                    enabled = !edit.isSubmitting,
                )
                OutlinedTextField(
                    value = edit.description,
                    onValueChange = { viewModel.setSceneEditText(SceneTextField.DESCRIPTION, it) },
                    label = ChatTexts.sceneDescriptionLabel,
                    enabled = !edit.isSubmitting,
                )
                OutlinedTextField(
                    value = edit.narration,
                    onValueChange = { viewModel.setSceneEditText(SceneTextField.NARRATION, it) },
                    label = ChatTexts.sceneNarrationLabel,
                    enabled = !edit.isSubmitting,
                )
                // Non-numeric input is ignored, so clearing the field keeps the previous duration,
                // e.g. deleting all digits of 5000 leaves 5000 shown.
                OutlinedTextField(
                    value = edit.targetDurationMillis.toString(),
                    onValueChange = { text -> text.toLongOrNull()?.let(viewModel::setSceneEditDuration) },
                    label = ChatTexts.sceneDurationLabel,
                    supportingText = ChatTexts.sceneDurationRangeHint,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    enabled = !edit.isSubmitting,
                )
                // A stale revision asks the user to reopen the editor; an invalid duration shows
                // the allowed range in milliseconds.
                edit.validation?.let {
                    Text(
                        when (it) {
                            SceneEditValidation.STALE_REVISION -> "分镜已更新，请关闭后重新编辑"
                            SceneEditValidation.INVALID_DURATION -> "时长需在 1000–60000 ms 之间"
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // A failure from the save call is shown separately from validation.
                edit.failure?.let { Text(it.displayText(), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = { scope.launch { viewModel.saveSceneEdit() } }, enabled = !edit.isSubmitting) {
                Text(if (edit.isSubmitting) "保存中" else "保存")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissSceneEdit, enabled = !edit.isSubmitting, content = ChatTexts.sceneEditCancelButtonContent) },
    )
}

/**
 * Asset editor for one scene: source and generation mode chips, the ordered list of selected
 * assets, a grid of all project assets to toggle, and a clip-range sub-dialog for video assets.
 */
@Composable
private fun SceneAssetEditDialog(
    state: ChatUiState,
    edit: SceneAssetEditState,
    viewModel: ChatViewModel,
    editingEnabled: Boolean,
    thumbnailLoader: StoryboardThumbnailLoader,
    onAddFromAlbum: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Nothing is drawn without a workspace, while the edit session stays open in the state.
    val workspace = state.workspace ?: return
    val assetsById = workspace.assets.associateBy { it.id }
    // Every project asset id is a choice, with no filter on media type or ingest status, unlike
    // the composer picker; the list is typed Any, so the key lambda casts each entry back.
    val choices: List<Any> = workspace.assets.map { it.id }
    // Asset whose range sub-dialog is open; it resets when this dialog leaves composition.
    var rangeAssetId by remember { mutableStateOf<ProjectAssetId?>(null) }
    AlertDialog(
        onDismissRequest = viewModel::dismissSceneAssetEdit,
        title = ChatTexts.sceneAssetDialogTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keeping the original pairs its source mode with no generation mode. The
                    // other two chips share the generation-reference source mode and differ only
                    // in generation mode, so each chip's selected check reads a different field.
                    FilterChip(
                        selected = edit.sourceMode == SceneSourceMode.KEEP_ORIGINAL,
                        onClick = { viewModel.setSceneMode(SceneSourceMode.KEEP_ORIGINAL, SceneGenerationMode.NONE) },
                        label = ChatTexts.keepOriginalChipLabel,
                        enabled = editingEnabled && !edit.isSubmitting,
                    )
                    FilterChip(
                        selected = edit.generationMode == SceneGenerationMode.REFERENCE_IMAGE,
                        onClick = { viewModel.setSceneMode(SceneSourceMode.GENERATION_REFERENCE, SceneGenerationMode.REFERENCE_IMAGE) },
                        label = ChatTexts.referenceImageChipLabel,
                        enabled = editingEnabled && !edit.isSubmitting,
                    )
                    FilterChip(
                        selected = edit.generationMode == SceneGenerationMode.IMAGE_TO_VIDEO,
                        onClick = { viewModel.setSceneMode(SceneSourceMode.GENERATION_REFERENCE, SceneGenerationMode.IMAGE_TO_VIDEO) },
                        label = ChatTexts.imageToVideoChipLabel,
                        enabled = editingEnabled && !edit.isSubmitting,
                    )
                }
                // Selected assets in their current order; each row can reorder through
                // moveSceneAsset.
                edit.selectedAssetIds.forEachIndexed { index, assetId ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        SceneAssetRow(index, assetId.value, editingEnabled, edit, viewModel::moveSceneAsset).Content()
                        // Only video assets get a range button; it shows the whole clip when no
                        // start is set, otherwise start–end in milliseconds.
                        if (assetsById[assetId]?.mediaType == ProjectAssetMediaType.VIDEO) {
                            TextButton(onClick = { rangeAssetId = assetId }) {
                                val range = edit.sourceRanges[assetId]
                                Text(if (range?.sourceInMillis == null) "整段" else "${range.sourceInMillis}–${range.sourceOutMillis} ms")
                            }
                        }
                    }
                }
                // The grid is handed the selected ids as a set and toggles through the view model.
                LazyVerticalGrid(columns = GridCells.Adaptive(88.dp), modifier = Modifier.heightIn(max = 280.dp)) {
                    val gridItem = SceneAssetGridItem(
                        items = choices,
                        assetsById = assetsById,
                        selectedIds = edit.selectedAssetIds.toSet(),
                        editingEnabled = editingEnabled,
                        edit = edit,
                        catalogStoryId = workspace.project.catalogStoryId?.value.orEmpty(),
                        thumbnailLoader = thumbnailLoader,
                        onToggle = viewModel::toggleSceneAsset,
                    )
                    // Keyed by asset id, cast back from the Any list.
                    items(choices.size, key = { (choices[it] as ProjectAssetId).value }) { index ->
                        with(gridItem) { Item(index) }
                    }
                }
                // The album button is not gated by editing or submitting; it ends the asset edit
                // session and navigates away.
                OutlinedButton(onClick = onAddFromAlbum, content = ChatTexts.addAssetsFromAlbumButtonContent)
                edit.validation?.let { Text(it.displayText(), color = MaterialTheme.colorScheme.error) }
                // Validation and failure can both be shown at once.
                edit.failure?.let { Text(it.displayText(), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = { scope.launch { viewModel.saveSceneAssetEdit() } }, enabled = editingEnabled && !edit.isSubmitting) {
                Text(if (edit.isSubmitting) "保存中" else "保存")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::dismissSceneAssetEdit, enabled = !edit.isSubmitting, content = ChatTexts.sceneAssetCancelButtonContent) },
    )
    // Clip-range sub-dialog for one video asset, shown on top of the asset editor.
    rangeAssetId?.let { assetId ->
        val range = edit.sourceRanges[assetId]
        // Inputs are remembered per asset id, starting from the stored range or empty, so
        // switching to another asset reinitialises them.
        var start by remember(assetId) { mutableStateOf(range?.sourceInMillis?.toString().orEmpty()) }
        var end by remember(assetId) { mutableStateOf(range?.sourceOutMillis?.toString().orEmpty()) }
        AlertDialog(
            onDismissRequest = { rangeAssetId = null },
            title = { Text("素材片段") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(value = start, onValueChange = { start = it }, label = ChatTexts.rangeStartLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(value = end, onValueChange = { end = it }, label = ChatTexts.rangeEndLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (viewModel.setSceneAssetSourceRange(assetId, start.toLongOrNull(), end.toLongOrNull())) rangeAssetId = null
                }) { Text("确定") }
            },
            dismissButton = {
                Row {
                    // Clears both bounds and closes without checking the result.
                    TextButton(onClick = {
                        viewModel.setSceneAssetSourceRange(assetId, null, null)
                        rangeAssetId = null
                    }, content = ChatTexts.useWholeClipButtonContent)
                    TextButton(onClick = { rangeAssetId = null }, content = ChatTexts.sceneAssetCancelButtonContent)
                }
            },
        )
    }
}

/**
 * Validation text for the asset editor; the when is exhaustive, so adding a value means adding a
 * message here.
 */
private fun SceneAssetEditValidation.displayText(): String = when (this) {
    SceneAssetEditValidation.STALE_REVISION -> "分镜已更新，请关闭后重新选择"
    SceneAssetEditValidation.TOO_MANY_ASSETS -> "每镜最多 5 个素材"
    SceneAssetEditValidation.TOO_MANY_OPERATIONS -> "一次修改太多，请分几次保存"
    SceneAssetEditValidation.ASSET_UNAVAILABLE -> "有素材暂不可用"
    SceneAssetEditValidation.INVALID_SOURCE_RANGE -> "片段范围无效"
}

/**
 * Failure text shared by every screen region. Conflict and Rejected append their code in
 * parentheses; the other cases use fixed text.
 */
private fun me.quanebex.colorprism2.creation.api.CreationFailure.displayText(): String = when (this) {
    me.quanebex.colorprism2.creation.api.CreationFailure.Offline -> "网络不可用，请稍后重试"
    me.quanebex.colorprism2.creation.api.CreationFailure.AuthenticationRequired -> "需要重新登录"
    me.quanebex.colorprism2.creation.api.CreationFailure.IdentityRevoked -> "身份已失效"
    is me.quanebex.colorprism2.creation.api.CreationFailure.Conflict -> "内容已更新，请刷新后再试（$code）"
    is me.quanebex.colorprism2.creation.api.CreationFailure.Rejected -> "操作未完成（$code）"
    is me.quanebex.colorprism2.creation.api.CreationFailure.Unknown -> "出现未知问题，请稍后重试"
}
