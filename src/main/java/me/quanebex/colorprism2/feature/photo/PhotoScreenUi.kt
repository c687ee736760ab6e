/*
 * Builds the photo-selection screen, where the user picks pictures or videos, watches each one
 * being saved, analysed and uploaded, and then starts or continues a creation. `PhotoScreen`
 * collects three flows from `PhotoSelectionViewModel`: selection state, a `resolving` flag and
 * upload UI state. It feeds them to a two-column grid of cards and to `UploadActions`, which picks
 * one primary action from the upload and project statuses. User actions go back to the view model
 * as plain calls or as suspend effects launched in the screen's coroutine scope. A
 * `ContinuationNavigationGuard` tied to the lifecycle decides whether a "continue" tap may
 * navigate.
 */
package me.quanebex.colorprism2.feature.photo

import android.content.ActivityNotFoundException
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetState
import me.quanebex.colorprism2.creation.api.AlbumUploadAssetStatus
import me.quanebex.colorprism2.creation.api.AlbumUploadStatus
import me.quanebex.colorprism2.creation.api.ProjectAssetUploadStatus
import me.quanebex.colorprism2.photo.api.LocalAsset
import me.quanebex.colorprism2.photo.api.LocalAssetId
import me.quanebex.colorprism2.photo.api.LocalAssetImportState
import me.quanebex.colorprism2.photo.api.MotionPhotoState
import me.quanebex.colorprism2.photo.api.PhotoSelectionError
import me.quanebex.colorprism2.photo.api.SelectedMediaKind
import me.quanebex.colorprism2.photo.api.tagging.AssetAnalysisSnapshot
import me.quanebex.colorprism2.photo.api.tagging.PhotoAnalysisStatus
import me.quanebex.colorprism2.ui.component.LightDropPose
import me.quanebex.colorprism2.ui.component.PrismPrimaryButton
import me.quanebex.colorprism2.ui.component.PrismStatusPanel
import me.quanebex.colorprism2.ui.component.PrismTextButton
import org.koin.compose.viewmodel.koinViewModel

private const val THUMBNAIL_EDGE_PX = 320

/**
 * Each flow is collected with lifecycle awareness, so collection pauses while the screen is below
 * STARTED. Two picker launchers exist: a multi-select one for adding media and a single-select one
 * for replacing one failed asset. Picker errors from the view model and local launch errors share
 * one message line, and the local launch error wins.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoScreen(
    onBack: (() -> Unit)?,
    onContinueCreation: (PhotoCreationContinuation) -> Unit = {},
    viewModel: PhotoSelectionViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val resolving by viewModel.resolving.collectAsStateWithLifecycle()
    val uploadUi by viewModel.uploadUiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The guard is keyed on the view model, so it survives recomposition and is rebuilt only when
    // a different view model is passed in.
    val continuationGuard = remember(viewModel) { ContinuationNavigationGuard() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The coroutine started by "continue" can outlive the composition that launched it. Reading
    // this state lets it call the newest `onContinueCreation` lambda instead of the one captured
    // at tap time.
    val currentOnContinueCreation = rememberUpdatedState(onContinueCreation)
    // Keeps the guard active only while the lifecycle is at least RESUMED. Every lifecycle event
    // recomputes the flag, so the guard goes inactive on pause and active again on resume. The
    // effect restarts if the lifecycle owner changes.
    DisposableEffect(continuationGuard, lifecycleOwner) {
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, _ ->
            continuationGuard.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        // Sets the initial flag at once, so the guard is not left in its default state until the
        // first event arrives.
        continuationGuard.setActive(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // On disposal the observer is removed and the guard is forced inactive, so a continuation
        // that finishes after the screen leaves composition sees an inactive guard.
        onDispose {
            lifecycle.removeObserver(observer)
            continuationGuard.setActive(false)
        }
    }
    // Shared by the top-bar back icon, the system back handler and the project cancel and recover
    // buttons. The guard is switched off first, synchronously, before the suspending `leavePhoto`
    // call runs.
    val leavePhotoSelection: () -> Unit = {
        continuationGuard.setActive(false)
        scope.launch {
            leavePhoto(viewModel, onBack)
        }
    }
    // System back is intercepted only for project uploads when a back callback exists. In every
    // other case the default back behaviour applies, and `leavePhoto` is not called.
    BackHandler(enabled = onBack != null && uploadUi.isProjectUpload, onBack = leavePhotoSelection)
    // Holds a picker-launch failure, which takes priority over `pickerError` in the error line.
    // Both picker buttons reset it before they launch.
    var managedLaunchError by remember { mutableStateOf<String?>(null) }
    // Records which asset the single-item picker is replacing. It is set just before
    // `replacementLauncher` launches and read back in its result callback.
    var replacingAssetId by remember { mutableStateOf<LocalAssetId?>(null) }
    val replacementLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { source ->
        val targetId = replacingAssetId
        replacingAssetId = null
        if (targetId != null && source != null) {
            viewModel.onReselectPickerResult(targetId, listOf(source.toString()))
        }
    }
    // A single system pick is capped at 70 items. The selection-wide limit is enforced separately
    // by the view model and reported as `LimitExceeded`.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(70),
    ) { sources ->
        viewModel.onPickerResult(sources.map { it.toString() })
    }
    // Maps every `PhotoSelectionError` case to user text. `ResolveFailed` shows its own reason
    // string, and no error gives null, so no error line appears.
    val pickerError = when (val error = state.error) {
        is PhotoSelectionError.LimitExceeded -> "最多选择 ${error.limit} 项，本次添加未生效"
        is PhotoSelectionError.UnrecognizedSource -> "本次素材中有无法识别的文件，请选择图片或视频"
        is PhotoSelectionError.ResolveFailed -> error.reason
        PhotoSelectionError.DuplicateSource -> "这份素材已经选过，请选择其他图片或视频"
        PhotoSelectionError.AssetUnavailable -> "素材状态已变化，请返回相册后重试"
        PhotoSelectionError.RetryableStorageFailure -> "本地素材暂时不可用，请稍后重试"
        null -> null
    }
    // `selectedCount`, the count and limit texts, the empty hint and the per-asset analysis all
    // come from this one derived presentation, so the header, grid and action area stay
    // consistent.
    val mediaPresentation = photoSelectionPresentation(state, uploadUi)
    val selectedCount = mediaPresentation.selectedCount

    Scaffold(
        topBar = {
            TopAppBar(
                title = { PhotoTopBarTitle() },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = leavePhotoSelection) { BackNavigationIcon() }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background.copy(alpha = 0.88f),
                ),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("选择故事素材", style = MaterialTheme.typography.headlineSmall)
            Text("选取图片或视频，组成这次故事的素材", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

            // Launch failures are caught because `launch` throws `ActivityNotFoundException` when
            // no app can handle the pick. The button is disabled while `resolving` is true, so a
            // second pick cannot start while the previous one is still being saved.
            PrismPrimaryButton(
                onClick = {
                    managedLaunchError = null
                    try {
                        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    } catch (e: ActivityNotFoundException) {
                        managedLaunchError = "系统素材选择器不可用，请检查系统相册应用"
                    }
                },
                enabled = !resolving,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("select_media"),
            ) {
                Text(if (resolving) "正在保存素材" else "从相册选择")
            }
            mediaPresentation.selectionCountText?.let {
                Text(
                    text = it,
                    modifier = Modifier.testTag("selection_count"),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                mediaPresentation.selectionLimitText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            (managedLaunchError ?: pickerError)?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // The analysis failure banner and its retry button appear only when something is
            // selected. The code `analysis_storage_failed` gets a storage message, and any other
            // code falls back to the network message.
            uploadUi.analysisFailureCode
                ?.takeIf { selectedCount > 0 }
                ?.let { code ->
                    Text(
                        if (code == "analysis_storage_failed") {
                            "分析缓存暂不可用，请检查存储空间后重试"
                        } else {
                            "素材分析暂不可用，请检查网络后重试"
                        },
                        color = MaterialTheme.colorScheme.error,
                    )
                    PrismTextButton(
                        onClick = viewModel::retrySelectionAnalysis,
                    ) { RetryAnalysisLabel() }
                }
            // The empty-state panel reuses the hint slot while media is being saved. `resolving`
            // switches it to the waiting pose and a saving title, and otherwise shows the
            // presentation's hint with the inviting pose.
            mediaPresentation.emptyHint?.let { hint ->
                PrismStatusPanel(
                    pose = if (resolving) LightDropPose.WAIT else LightDropPose.INVITE,
                    title = if (resolving) "正在保存本次素材" else hint,
                    detail = if (resolving) {
                        "照片准备好后会显示在这里。"
                    } else {
                        "旅行、家人、宠物，或一个普通的下午。"
                    },
                    working = resolving,
                    modifier = Modifier.testTag("selection_empty_hint"),
                    true,
                )
            }

            // The grid takes the remaining height via `weight(1f)`, so the upload actions below it
            // stay visible however many cards there are.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Once any local asset exists, the grid shows full `LocalAssetCard`s keyed by
                // asset id. Until then it shows plain `MediaCard`s for `state.items` keyed by
                // source URI. Lazy-grid keys must be unique within each branch.
                if (state.localAssets.isNotEmpty()) {
                    itemsIndexed(
                        state.localAssets,
                        key = { _, asset -> asset.id.value },
                    ) { index, asset ->
                        LocalAssetCard(
                            index = index,
                            asset = asset,
                            retryEnabled = !resolving,
                            onRetry = { viewModel.retry(asset.id) },
                            onReselect = {
                                managedLaunchError = null
                                replacingAssetId = asset.id
                                try {
                                    // Failures are caught here for the same reason as the main
                                    // picker. On failure the pending replacement target is
                                    // cleared, so no later result is applied to it.
                                    replacementLauncher.launch(
                                        PickVisualMediaRequest(
                                            ActivityResultContracts.PickVisualMedia.ImageAndVideo,
                                        ),
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    replacingAssetId = null
                                    managedLaunchError = "系统素材选择器不可用，请检查系统相册应用"
                                }
                            },
                            onRemove = { viewModel.remove(asset.id) },
                            onAcceptMotionPhoto = {
                                viewModel.acceptMotionPhotoStaticFallback(asset.id)
                            },
                            uploadAsset = uploadUi.upload?.assets?.firstOrNull { it.localAssetId == asset.id },
                            analysis = mediaPresentation.analysisByAsset[asset.id],
                            onContinueWithoutAnalysis = {
                                viewModel.continueWithoutAnalysis(asset.id)
                            },
                            onRetryAnalysis = {
                                viewModel.retryAnalysis(asset.id)
                            },
                            thumbnail = {
                                AssetThumbnail(asset.kind, bytes = null)
                            },
                        )
                    }
                } else {
                    itemsIndexed(
                        state.items,
                        key = { _, item -> item.sourceUri },
                    ) { index, item ->
                        MediaCard(index = index, displayName = item.displayName, kind = item.kind)
                    }
                }
            }
            // The whole action area, including the consent checkbox, is hidden until at least one
            // item is selected.
            if (selectedCount > 0) {
                UploadActions(
                    selectedCount = selectedCount,
                    analysisStatusText = mediaPresentation.analysisStatusText,
                    analysisProgressStyle = mediaPresentation.analysisProgressStyle,
                    resolving = resolving,
                    uploadUi = uploadUi,
                    onConsentChanged = viewModel::setCloudProcessingConsent,
                    onStart = { scope.launch { startCreationEffect(viewModel) } },
                    onRetry = { scope.launch { retryUploadEffect(viewModel) } },
                    onContinue = {
                        continuationGuard.begin()?.let { token ->
                            scope.launch {
                                continueCreationWithGuard(viewModel, continuationGuard, token, currentOnContinueCreation)
                            }
                        }
                    },
                    onCancelProjectUpload = leavePhotoSelection,
                )
            }
            // The toggle sends the opposite of the current paused flag. If `paused` is true it
            // sends false; if it is false or there is no analysis state, it sends true.
            mediaPresentation.analysisToggleLabel?.let { label ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("本次素材分析", style = MaterialTheme.typography.bodySmall)
                    PrismTextButton(
                        onClick = { viewModel.setAnalysisPaused(uploadUi.analysis?.paused != true) },
                    ) { Text(label) }
                }
            }
        }
    }
}

/**
 * Renders the bottom action area: analysis progress, the cloud-processing consent, gate and error
 * messages, album and project status lines, and one primary button. The button is chosen by a
 * `when`, so the first matching branch wins and the later ones are skipped.
 */
@Composable
private fun UploadActions(
    selectedCount: Int,
    analysisStatusText: String?,
    analysisProgressStyle: PhotoProgressStyle?,
    resolving: Boolean,
    uploadUi: PhotoUploadUiState,
    onConsentChanged: (Boolean) -> Unit,
    onStart: () -> Unit,
    onRetry: () -> Unit,
    onContinue: (PhotoCreationContinuation) -> Unit,
    onCancelProjectUpload: () -> Unit,
) {
    val upload = uploadUi.upload
    val project = uploadUi.projectUpload
    val continuation = uploadUi.continuation

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A missing progress style falls back to a waiting pose with no spinner, so a status text
        // is never shown without a style.
        analysisStatusText?.let { text ->
            val style = analysisProgressStyle ?: PhotoProgressStyle(LightDropPose.WAIT, false)
            PrismStatusPanel(
                pose = style.pose,
                title = "本次素材分析",
                detail = text,
                working = style.working,
                modifier = Modifier.testTag("selection_analysis_status"),
                true,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Consent can be changed only when no upload is running. That means a project upload
            // that is CANCELED or NEEDS_USER_ACTION, or, with no project upload, no album upload
            // at all or one that needs user action. A null project makes the `in` check false. So
            // a QUEUED album upload with no project disables the box.
            Checkbox(
                checked = uploadUi.consentConfirmed,
                onCheckedChange = onConsentChanged,
                modifier = Modifier.testTag("cloud_processing_consent"),
                enabled = project?.status in setOf(
                    ProjectAssetUploadStatus.CANCELED,
                    ProjectAssetUploadStatus.NEEDS_USER_ACTION,
                ) || (project == null && (upload == null || upload.status == AlbumUploadStatus.NEEDS_USER_ACTION)),
                colors = CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.inverseSurface,
                    uncheckedColor = MaterialTheme.colorScheme.outline,
                    checkmarkColor = MaterialTheme.colorScheme.inverseOnSurface,
                ),
            )
            Text(
                "允许上传本次所选素材，由服务器进行图片分析并用于创作；不会自动上传整个相册",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Any gate other than ALLOWED shows its reason here, and every primary button below also
        // needs ALLOWED to be enabled.
        if (uploadUi.capabilityGate != PhotoCapabilityGate.ALLOWED) {
            Text(
                "开始创作暂不可用：${uploadUi.capabilityGate.message()}",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // `CAPABILITY_BLOCKED` is skipped because the gate line above already explains the blocked
        // state.
        uploadUi.error?.takeIf { it != PhotoUploadError.CAPABILITY_BLOCKED }?.let { error ->
            Text(error.toMessage(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // When an analysis panel is visible, the status lines drop their character panel and
        // render as plain text, so at most one animated figure shows at a time.
        upload?.let { upload ->
            UploadStatusLine(
                status = upload.status,
                assets = upload.assets,
                showCharacter = analysisStatusText == null,
            )
        }
        project?.let { project ->
            ProjectUploadStatusLine(
                status = project.status,
                assetCount = project.assets.size,
                showCharacter = analysisStatusText == null,
            )
        }
        when {
            // An existing continuation always wins, even over errors or retryable states. Its
            // label depends on where the creation returns to: template, project or album.
            continuation != null -> PrismPrimaryButton(
                onClick = { onContinue(continuation) },
                enabled = uploadUi.capabilityGate == PhotoCapabilityGate.ALLOWED && !uploadUi.isSubmitting,
                modifier = Modifier.fillMaxWidth().testTag("continue_creation"),
            ) { Text(
                when (continuation) {
                    is PhotoCreationContinuation.Template -> "返回模板"
                    is PhotoCreationContinuation.Project -> "返回项目"
                    is PhotoCreationContinuation.Album -> "继续创作"
                },
            ) }
            // After the project's selection has changed, the only offered action is to leave the
            // screen through the same path as back.
            uploadUi.error == PhotoUploadError.PROJECT_SELECTION_CHANGED -> PrismPrimaryButton(
                onClick = onCancelProjectUpload,
                modifier = Modifier.fillMaxWidth().testTag("recover_project_selection"),
            ) { RecoverProjectSelectionLabel() }
            // Project retry is checked before album retry. Both reuse `onRetry` and are disabled
            // while the gate is not ALLOWED, media is being saved or a submission is in flight.
            project?.status == ProjectAssetUploadStatus.NEEDS_USER_ACTION -> PrismPrimaryButton(
                onClick = onRetry,
                enabled = uploadUi.capabilityGate == PhotoCapabilityGate.ALLOWED &&
                    !resolving &&
                    !uploadUi.isSubmitting,
                modifier = Modifier.fillMaxWidth().testTag("retry_project_upload"),
            ) { RetryProjectUploadLabel() }
            upload?.status == AlbumUploadStatus.NEEDS_USER_ACTION -> PrismPrimaryButton(
                onClick = onRetry,
                enabled = uploadUi.capabilityGate == PhotoCapabilityGate.ALLOWED &&
                    !resolving &&
                    !uploadUi.isSubmitting,
                modifier = Modifier.fillMaxWidth().testTag("retry_upload"),
            ) { RetryUploadLabel() }
            // An album upload that is READY and still matches the current selection shows only a
            // waiting note, with no button.
            upload != null &&
                upload.status == AlbumUploadStatus.READY &&
                uploadUi.selectedAssets != null &&
                upload.matchesContent(uploadUi.selectedAssets) -> Text(
                "图片已上传，等待本次照片分析完成",
                style = MaterialTheme.typography.bodySmall,
            )
            (uploadUi.selectedAssets != null && upload != null && !upload.matchesContent(uploadUi.selectedAssets)) ||
                (
                    upload?.status != AlbumUploadStatus.QUEUED &&
                        upload?.status != AlbumUploadStatus.PROCESSING &&
                        project?.status != ProjectAssetUploadStatus.QUEUED &&
                        project?.status != ProjectAssetUploadStatus.PROCESSING &&
                        project?.status != ProjectAssetUploadStatus.BINDING &&
                        project?.status != ProjectAssetUploadStatus.READY
                    ) -> PrismPrimaryButton(
                onClick = onStart,
                enabled = uploadUi.capabilityGate == PhotoCapabilityGate.ALLOWED &&
                    selectedCount > 0 &&
                    !resolving &&
                    !uploadUi.isSubmitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(if (uploadUi.isProjectUpload) "add_to_project" else "start_creation"),
            ) {
                // While submitting, the icon is swapped for a small spinner, and the disabled
                // state above blocks repeated taps.
                if (uploadUi.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = LocalContentColor.current,
                    )
                } else {
                    Icon(Icons.Outlined.CloudUpload, contentDescription = null)
                }
                Spacer(Modifier.width(8.dp))
                Text(if (uploadUi.isProjectUpload) "添加到当前项目" else "用这些素材开始创作")
            }
        }
        // Cancel is offered only for project uploads that are QUEUED or PROCESSING. BINDING is
        // left out, matching its "cannot cancel" label.
        if (uploadUi.isProjectUpload &&
            project?.status in setOf(
                ProjectAssetUploadStatus.QUEUED,
                ProjectAssetUploadStatus.PROCESSING,
            )
        ) {
            PrismTextButton(
                onClick = onCancelProjectUpload,
            ) {
                CancelProjectUploadLabel()
            }
        }
    }
}

/**
 * Shows one status block for the project upload, with a label and pose chosen per status and the
 * number of assets as detail.
 */
@Composable
private fun ProjectUploadStatusLine(
    status: ProjectAssetUploadStatus,
    assetCount: Int,
    showCharacter: Boolean,
) {
    val label = when (status) {
        ProjectAssetUploadStatus.QUEUED -> "项目素材已排队，等待上传"
        ProjectAssetUploadStatus.PROCESSING -> "正在上传并绑定项目素材"
        ProjectAssetUploadStatus.BINDING -> "正在完成项目绑定，此阶段不可取消"
        ProjectAssetUploadStatus.READY -> "项目素材已添加"
        ProjectAssetUploadStatus.CANCELED -> "项目素材添加已取消"
        ProjectAssetUploadStatus.NEEDS_USER_ACTION -> "项目素材需要处理后重试"
    }
    // READY and CANCELED share the finished pose because both are terminal. The three in-progress
    // states are the only ones that animate.
    val style = when (status) {
        ProjectAssetUploadStatus.QUEUED,
        ProjectAssetUploadStatus.PROCESSING,
        ProjectAssetUploadStatus.BINDING,
        -> PhotoProgressStyle(LightDropPose.WAIT, true)
        ProjectAssetUploadStatus.READY,
        ProjectAssetUploadStatus.CANCELED,
        -> PhotoProgressStyle(LightDropPose.DONE, false)
        ProjectAssetUploadStatus.NEEDS_USER_ACTION ->
            PhotoProgressStyle(LightDropPose.WORRY, false)
    }
    UploadStageStatus(
        title = label,
        detail = "$assetCount 项素材",
        style = style,
        showCharacter = showCharacter,
        modifier = Modifier.testTag("project_upload_status"),
    )
}

/**
 * Shows the album upload status, with a detail line that counts the upload's assets per status.
 */
@Composable
private fun UploadStatusLine(
    status: AlbumUploadStatus,
    assets: List<AlbumUploadAssetState>,
    showCharacter: Boolean,
) {
    val label = when (status) {
        AlbumUploadStatus.QUEUED -> "素材已排队，等待上传"
        AlbumUploadStatus.PROCESSING -> "正在上传并处理素材"
        AlbumUploadStatus.READY -> "素材已准备完成"
        AlbumUploadStatus.NEEDS_USER_ACTION -> "部分素材需要处理后重新上传"
    }
    val style = when (status) {
        AlbumUploadStatus.QUEUED,
        AlbumUploadStatus.PROCESSING -> PhotoProgressStyle(LightDropPose.WAIT, true)
        AlbumUploadStatus.READY -> PhotoProgressStyle(LightDropPose.DONE, false)
        AlbumUploadStatus.NEEDS_USER_ACTION -> PhotoProgressStyle(LightDropPose.WORRY, false)
    }
    // The counts follow the order in which each status first appears. For example, statuses READY,
    // UPLOADING, READY give "云端已就绪 2 · 正在上传 1". An empty asset list gives an empty detail string.
    val detail = assets.groupingBy { it.status }.eachCount()
        .entries
        .joinToString(" · ") { (state, count) -> "${state.toLabel()} $count" }
    UploadStageStatus(label, detail, style, showCharacter)
}

/**
 * Chooses between the character panel and a compact text column. The compact form omits an empty
 * detail line, while the panel receives the detail as given.
 */
@Composable
private fun UploadStageStatus(
    title: String,
    detail: String,
    style: PhotoProgressStyle,
    showCharacter: Boolean,
    modifier: Modifier = Modifier,
) {
    if (showCharacter) {
        PrismStatusPanel(
            pose = style.pose,
            title = title,
            detail = detail,
            working = style.working,
            modifier = modifier,
            true,
        )
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.labelLarge)
            if (detail.isNotEmpty()) {
                Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * The `when` expressions here and below must stay exhaustive, so adding an enum constant breaks
 * the build until it gets a label.
 */
private fun AlbumUploadAssetStatus.toLabel(): String = when (this) {
    AlbumUploadAssetStatus.QUEUED -> "等待上传"
    AlbumUploadAssetStatus.UPLOADING -> "正在上传"
    AlbumUploadAssetStatus.INGESTING -> "正在解析"
    AlbumUploadAssetStatus.READY -> "云端已就绪"
    AlbumUploadAssetStatus.NEEDS_USER_ACTION -> "需要处理"
}

/**
 * Converts each upload error into user text for the error line in `UploadActions`.
 * `CAPABILITY_BLOCKED` has text here but is filtered out before display there.
 */
private fun PhotoUploadError.toMessage(): String = when (this) {
    PhotoUploadError.CAPABILITY_BLOCKED -> "当前故事服务能力不可用，请稍后重试"
    PhotoUploadError.CONSENT_REQUIRED -> "请先确认云端处理用途"
    PhotoUploadError.MEDIA_NOT_READY -> "请先处理未完成或待确认的素材"
    PhotoUploadError.INVALID_TEMPLATE_ID -> "模板参数无效，请返回模板页面后重试"
    PhotoUploadError.PROJECT_SELECTION_CHANGED -> "所选素材已变化，请返回项目刷新后重新选择"
    PhotoUploadError.AUTHENTICATION_REQUIRED -> "登录状态已失效，请重新登录"
    PhotoUploadError.OFFLINE -> "当前网络不可用，请联网后重试"
    PhotoUploadError.REJECTED -> "素材上传未被接受，请检查后重试"
    PhotoUploadError.UNKNOWN -> "上传暂时失败，请稍后重试"
}

/**
 * Shared card frame: a thumbnail or kind icon, a name clipped to two lines, a one-based position
 * with the media kind, and an optional content slot.
 */
@Composable
internal fun MediaCard(
    index: Int,
    displayName: String,
    kind: SelectedMediaKind,
    thumbnail: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A supplied thumbnail replaces the icon. When none is given, video items get a camera
            // icon and every other kind gets an image icon.
            thumbnail?.invoke() ?: Icon(
                imageVector = if (kind == SelectedMediaKind.VIDEO) Icons.Outlined.Videocam else Icons.Outlined.Image,
                contentDescription = null,
            )
            Text(displayName, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The position is shown one-based, so index 0 displays as "1".
            Text(
                "${index + 1} · " + if (kind == SelectedMediaKind.VIDEO) "视频" else "图片",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            content?.invoke()
        }
    }
}

/**
 * Adds per-asset state to `MediaCard`: analysis result, local import state, motion-photo review,
 * upload progress and a remove button. The action buttons use `retryEnabled`, which the screen
 * sets to false while media is being saved.
 */
@Composable
internal fun LocalAssetCard(
    index: Int,
    asset: LocalAsset,
    retryEnabled: Boolean,
    onRetry: () -> Unit,
    onReselect: () -> Unit,
    onRemove: () -> Unit,
    onAcceptMotionPhoto: () -> Unit,
    uploadAsset: AlbumUploadAssetState?,
    analysis: AssetAnalysisSnapshot?,
    onContinueWithoutAnalysis: () -> Unit,
    onRetryAnalysis: () -> Unit,
    thumbnail: @Composable () -> Unit,
) {
    MediaCard(index = index, displayName = asset.displayName, kind = asset.kind, thumbnail = thumbnail) {
        // Analysis is shown only after the local copy is READY, so a snapshot for an asset that is
        // still saving or has failed stays hidden.
        analysis?.takeIf { asset.importState == LocalAssetImportState.READY }?.let { snapshot ->
            val analysisLabel = when (snapshot.status) {
                PhotoAnalysisStatus.WAITING -> "等待素材上传与分析"
                PhotoAnalysisStatus.RUNNING -> "正在分析图片主体"
                PhotoAnalysisStatus.SUCCEEDED -> "已分析 · ${snapshot.subjects.size} 个主体"
                PhotoAnalysisStatus.NOT_APPLICABLE -> "视频无需照片检测"
                PhotoAnalysisStatus.CONTINUED_WITHOUT_ANALYSIS -> "已选择仅用基础信息"
                // Known failure codes get specific labels. `image_load_failed` and
                // `image_decode_failed` share one label, and any other code gets the generic
                // failure text.
                PhotoAnalysisStatus.FAILED -> when (snapshot.failureCode) {
                    "model_unavailable" -> "图片分析服务暂不可用"
                    "image_load_failed", "image_decode_failed" -> "图片无法分析"
                    else -> "图片分析失败"
                }
            }
            Text(analysisLabel, style = MaterialTheme.typography.bodySmall)
            // A failed analysis offers three ways forward: retry, continue without analysis, or
            // the card's remove button.
            if (snapshot.status == PhotoAnalysisStatus.FAILED) {
                PrismTextButton(
                    onClick = onRetryAnalysis,
                ) { RetryAnalysisCardLabel() }
                PrismTextButton(
                    onClick = onContinueWithoutAnalysis,
                ) { ContinueWithoutAnalysisLabel() }
                Text("也可移除这张照片", style = MaterialTheme.typography.bodySmall)
            }
        }
        // Every import state gets a status row. The failure states add recovery buttons: retryable
        // failures can retry or reselect, while RESELECT_REQUIRED and INVALID_IMAGE can only
        // reselect.
        when (asset.importState) {
            LocalAssetImportState.PENDING -> AssetStatus({ PendingStatusIcon() }, "等待保存")
            LocalAssetImportState.COPYING -> AssetStatus({ CopyingStatusIcon() }, "正在保存到本机")
            // A ready asset whose motion part was accepted as a static image is labelled as such,
            // so the user can see that choice was made.
            LocalAssetImportState.READY -> AssetStatus(
                { ReadyStatusIcon() },
                if (asset.motionPhotoState == MotionPhotoState.STATIC_FALLBACK_ACCEPTED) {
                    "已按静态照片使用"
                } else {
                    "已保存到本机"
                },
            )
            LocalAssetImportState.FAILED_RETRYABLE -> {
                AssetStatus(
                    { FailedStatusIcon() },
                    "保存失败",
                )
                PrismTextButton(onClick = onRetry, enabled = retryEnabled) {
                    RetrySaveLabel()
                }
                PrismTextButton(onClick = onReselect, enabled = retryEnabled) {
                    ReselectLabel()
                }
            }
            LocalAssetImportState.RESELECT_REQUIRED -> {
                AssetStatus({ ReselectStatusIcon() }, "需重新选择")
                PrismTextButton(onClick = onReselect, enabled = retryEnabled) {
                    ReselectLabel()
                }
            }
            LocalAssetImportState.INVALID_IMAGE -> {
                AssetStatus({ InvalidStatusIcon() }, "图片不完整，请重新选择")
                PrismTextButton(onClick = onReselect, enabled = retryEnabled) {
                    ReselectLabel()
                }
            }
        }
        // Checked separately from the import state, so the motion-photo prompt can appear together
        // with any import status row above it.
        if (asset.motionPhotoState == MotionPhotoState.STATIC_FALLBACK_REVIEW_REQUIRED) {
            AssetStatus({ MotionUnavailableStatusIcon() }, "动态部分暂不可用")
            PrismTextButton(onClick = onAcceptMotionPhoto, enabled = retryEnabled) {
                AcceptStaticLabel()
            }
        }
        // Upload progress appears only for assets that are saved locally and belong to the current
        // album upload.
        uploadAsset?.takeIf { asset.importState == LocalAssetImportState.READY }?.let { state ->
            AssetStatus(
                {
                    // A spinner marks the two active stages. READY and NEEDS_USER_ACTION get their
                    // own icons, and the remaining status, QUEUED, gets the upload icon.
                    if (state.status == AlbumUploadAssetStatus.UPLOADING ||
                        state.status == AlbumUploadAssetStatus.INGESTING
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    } else {
                        Icon(
                            when (state.status) {
                                AlbumUploadAssetStatus.READY -> Icons.Outlined.CheckCircle
                                AlbumUploadAssetStatus.NEEDS_USER_ACTION -> Icons.Outlined.ErrorOutline
                                else -> Icons.Outlined.CloudUpload
                            },
                            contentDescription = null,
                        )
                    }
                },
                state.status.toLabel(),
            )
        }
        // Remove is always shown but is disabled while media is being saved.
        PrismTextButton(onClick = onRemove, enabled = retryEnabled) {
            RemoveAssetLabel()
        }
    }
}

/**
 * Draws a fixed-height preview box, cropped to fill, or the kind icon when there is nothing to
 * draw.
 */
@Composable
internal fun AssetThumbnail(kind: SelectedMediaKind, bytes: ByteArray?) {
    // Decoding is remembered per byte array, so recomposition does not decode again.
    // `decodeByteArray` returns null for null or undecodable bytes, and the icon is shown instead.
    val bitmap = remember(bytes) {
        bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = if (kind == SelectedMediaKind.VIDEO) Icons.Outlined.Videocam else Icons.Outlined.Image,
                contentDescription = null,
            )
        }
    }
}

/**
 * One icon-and-label row used by every status line on a card; the icon slot may hold an icon or a
 * progress indicator.
 */
@Composable
private fun AssetStatus(icon: @Composable () -> Unit, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon()
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}
