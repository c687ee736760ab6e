/*
 * Shows one idea with its own DiscoverViewModel, reopened through openIdea whenever ideaId
 * changes. The detail state chooses between a failure with retry, the ready layout, and a spinner
 * for any other state. The ready layout also needs selectedIdea. Creating a project goes through a
 * questionnaire dialog: each question is answered, skipped or given custom text, then the scene
 * count is chosen. After that, createProject runs and a returned ProjectId opens the chat. A
 * second dialog shows the idea's media one reference at a time, each loaded through openMedia.
 */
package me.quanebex.colorprism2.feature.discover

import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationRepository
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaMediaContent
import me.quanebex.colorprism2.creation.api.IdeaMediaResolver
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.IdeaRepository
import me.quanebex.colorprism2.creation.api.ProjectId
import org.koin.compose.koinInject

/**
 * An idea's detail: cover, summary, evidence and media; then its questions and the scene count,
 * after which a project is created from it and its chat opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IdeaDetailScreen(
    ideaId: IdeaId,
    onBack: () -> Unit,
    onOpenChat: (ProjectId) -> Unit,
    ideaRepository: IdeaRepository = koinInject(),
    creationRepository: CreationRepository = koinInject(),
    mediaResolver: IdeaMediaResolver = koinInject(),
) {
    // A holder local to this screen. Its state starts empty and is filled by openIdea, not shared
    // with the Discover feed's holder.
    val holder = remember(ideaRepository, creationRepository, mediaResolver) {
        DiscoverViewModel(ideaRepository, creationRepository, mediaResolver)
    }
    val state by holder.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on ideaId, so a new id reopens the detail and cancels an open still running for the
    // old one.
    LaunchedEffect(ideaId) { holder.openIdea(ideaId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$DiscoverScreenKt`.ideaDetailTopBarTitle,
                navigationIcon = { IconButton(onClick = onBack, content = `ComposableSingletons$DiscoverScreenKt`.ideaDetailBackIcon) },
            )
        },
    ) { padding ->
        val idea = state.selectedIdea
        // Any detail state other than Failed or Ready falls to the centred spinner.
        when (val detail = state.detail) {
            is IdeaDetailState.Failed -> Column(modifier = Modifier.padding(padding).padding(20.dp)) {
                // The failure goes through toDiscoverError so the feed's messages are reused.
                Text(detail.reason.toDiscoverError().message())
                OutlinedButton(
                    onClick = { scope.launch { holder.openIdea(ideaId) } },
                    content = `ComposableSingletons$DiscoverScreenKt`.retryButtonContent,
                )
            }
            is IdeaDetailState.Ready -> if (idea != null) {
                // Drawn only when the detail is Ready and an idea is selected. A Ready detail with
                // no idea shows an empty body.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding).testTag("idea_detail"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        // The cover is looked up by idea id in coverMedia, and null is passed when
                        // the map has no entry.
                        IdeaCover(idea = idea, content = state.coverMedia[idea.id], modifier = Modifier.fillMaxWidth().height(220.dp))
                    }
                    item {
                        Column(modifier = Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(idea.title, style = MaterialTheme.typography.headlineSmall)
                            // The emphasis picks the style: a story pitch gets large text,
                            // supporting text gets small text, and HIDDEN draws nothing.
                            when (ideaSummaryEmphasis(idea.summary)) {
                                IdeaSummaryEmphasis.HIDDEN -> Unit
                                IdeaSummaryEmphasis.SUPPORTING -> Text(idea.summary, style = MaterialTheme.typography.bodySmall)
                                IdeaSummaryEmphasis.STORY_PITCH -> Text(idea.summary, style = MaterialTheme.typography.bodyLarge)
                            }
                            // The viewer always opens at reference 0. Later items are reached
                            // through the dialog's next button.
                            if (idea.mediaReferences.isNotEmpty()) {
                                OutlinedButton(
                                    onClick = { scope.launch { holder.openMedia(0) } },
                                    content = `ComposableSingletons$DiscoverScreenKt`.viewMaterialsButtonContent,
                                )
                            }
                        }
                    }
                    // Each evidence section shows its title followed by one Text per line.
                    items(ideaDetailEvidenceSections(idea)) { section ->
                        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                            Text(section.title, style = MaterialTheme.typography.titleSmall)
                            section.lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        }
                    }
                    item(content = `ComposableSingletons$DiscoverScreenKt`.confirmInCreationHeadingItem)
                    item {
                        Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                            // Submitting and Queued both show progress and also disable the button
                            // below, so the questionnaire cannot be started again while a creation
                            // is pending.
                            when (val creation = state.creation) {
                                is IdeaCreationState.Submitting, is IdeaCreationState.Queued -> Text("正在创建项目…")
                                is IdeaCreationState.Failed -> Text(creation.reason.toDiscoverError().message(), color = MaterialTheme.colorScheme.error)
                                else -> Unit
                            }
                            // Read-only ideas cannot start a project. This button only opens the
                            // questionnaire; creation waits for the questionnaire's submit.
                            Button(
                                onClick = holder::openQuestionnaire,
                                enabled = !idea.isReadOnly && state.creation !is IdeaCreationState.Submitting && state.creation !is IdeaCreationState.Queued,
                                modifier = Modifier.fillMaxWidth().testTag("idea_create"),
                            ) { Text("用这个故事创作") }
                        }
                    }
                }
            } else Unit
            else -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }

    // Both dialogs sit outside the Scaffold, so they overlay whatever detail state is showing.
    if (state.questionnaire.isOpen) {
        // Submit closes the dialog before createProject starts, and the chat opens only when it
        // returns an id. Dismissing the count step submits a null count, which still creates a
        // project.
        IdeaQuestionnaire(
            state = state.questionnaire,
            onAnswer = holder::answer,
            onEditCustom = holder::editCustomAnswer,
            onClose = holder::closeQuestionnaire,
            onSubmit = { count ->
                holder.closeQuestionnaire()
                scope.launch { holder.createProject(count)?.let(onOpenChat) }
            },
        )
    }
    // Every viewer state except Closed keeps the dialog up, including Loading and Failed.
    if (state.mediaViewer != IdeaMediaViewerState.Closed) {
        IdeaMediaViewer(state.mediaViewer, onClose = holder::closeMedia, onShow = { scope.launch { holder.openMedia(it) } })
    }
}

/** One question at a time, then the scene count as the last step. */
@Composable
private fun IdeaQuestionnaire(
    state: IdeaQuestionnaireState,
    onAnswer: (String, String?) -> Unit,
    onEditCustom: (String, String?) -> Unit,
    onClose: () -> Unit,
    onSubmit: (Int?) -> Unit,
) {
    // The step counter lives here while answers go to the holder. The dialog leaves composition
    // when closed, so reopening starts again at step 0.
    var step by remember(state.ideaId) { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = { IconButton(onClick = onClose, content = `ComposableSingletons$DiscoverScreenKt`.questionnaireCloseIcon) },
        text = {
            val question = state.questions.getOrNull(step)
            if (question == null) {
                // Once step passes the last question, getOrNull returns null and the count step
                // shows. With three questions that happens at step 3, counted as step 4 of 4.
                SceneCountQuestion(
                    questionCount = state.questions.size + 1,
                    initialCount = null,
                    onCountChanged = {},
                    onSubmit = onSubmit,
                    onDismiss = { onSubmit(null) },
                )
            } else {
                // Steps are passed one-based, and the total includes the count step: the first of
                // two questions passes 1 and 3.
                QuestionStep(
                    question = question,
                    eyebrow = questionStudioEyebrow(step + 1, state.questions.size + 1),
                    customDraft = state.customDrafts[question.id].takeIf { state.customQuestionId == question.id },
                    onAnswer = { onAnswer(question.id, it); step++ },
                    onEditCustom = { onEditCustom(question.id, it) },
                )
            }
        },
    )
}

/**
 * Shows the choices when customDraft is null, otherwise the custom text field. An empty draft
 * still counts as editing.
 */
@Composable
private fun QuestionStep(
    question: IdeaQuestion,
    eyebrow: String,
    customDraft: String?,
    onAnswer: (String?) -> Unit,
    onEditCustom: (String?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.testTag("idea_question_${question.id}")) {
        Text(eyebrow, style = MaterialTheme.typography.labelMedium)
        Text(question.prompt, style = MaterialTheme.typography.titleMedium)
        if (customDraft == null) {
            // The custom choice starts editing with an empty draft instead of answering. Any other
            // choice answers with its text.
            questionStudioChoices(question).forEach { choice ->
                OutlinedButton(
                    onClick = { if (choice.isCustom) onEditCustom("") else onAnswer(choice.text) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("${choice.label}. ${choice.text}") }
            }
        } else {
            OutlinedTextField(
                value = customDraft,
                onValueChange = onEditCustom,
                label = `ComposableSingletons$DiscoverScreenKt`.customAnswerFieldLabel,
                placeholder = `ComposableSingletons$DiscoverScreenKt`.customAnswerFieldPlaceholder,
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { onEditCustom(null) }, content = `ComposableSingletons$DiscoverScreenKt`.backToChoicesButtonContent)
                // A blank custom answer cannot be submitted, so whitespace alone never advances
                // the step.
                Button(
                    onClick = { onAnswer(customDraft) },
                    enabled = customDraft.isNotBlank(),
                    content = `ComposableSingletons$DiscoverScreenKt`.useCustomAnswerButtonContent,
                )
            }
        }
        // Skip answers with null and advances like any other answer.
        if (question.skippable) {
            TextButton(onClick = { onAnswer(null) }, content = `ComposableSingletons$DiscoverScreenKt`.skipQuestionButtonContent)
        }
    }
}

/**
 * Shows the viewer state inside a dialog. Moving forward goes back through onShow, so the holder
 * loads the next reference.
 */
@Composable
private fun IdeaMediaViewer(
    viewer: IdeaMediaViewerState,
    onClose: () -> Unit,
    onShow: (Int) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (viewer is IdeaMediaViewerState.Positioned && viewer.index + 1 < viewer.references.size) {
                // Next appears only for a Positioned viewer with a later reference. With 3
                // references it shows at index 1, leading to index 2, and is hidden at index 2.
                TextButton(onClick = { onShow(viewer.index + 1) }) { Text("下一项") }
            }
        },
        dismissButton = { IconButton(onClick = onClose, content = `ComposableSingletons$DiscoverScreenKt`.mediaViewerBackIcon) },
        text = {
            Box(Modifier.fillMaxWidth().height(240.dp).testTag("idea_media_viewer"), contentAlignment = Alignment.Center) {
                // Unsupported and Empty share one message. Closed draws nothing, although the
                // caller does not show the dialog in that state.
                when (viewer) {
                    is IdeaMediaViewerState.Loading -> CircularProgressIndicator()
                    is IdeaMediaViewerState.Ready -> IdeaMediaContentView(viewer.content)
                    is IdeaMediaViewerState.Failed -> Text(viewer.reason.toDiscoverError().message())
                    is IdeaMediaViewerState.Unsupported, is IdeaMediaViewerState.Empty -> Text("暂不支持查看这项素材")
                    IdeaMediaViewerState.Closed -> Unit
                }
            }
        },
    )
}

/**
 * Renders one loaded media item: a decoded image, a video player view, or the preview key as text.
 */
@Composable
private fun IdeaMediaContentView(content: IdeaMediaContent) {
    when (content) {
        is IdeaMediaContent.RemoteImage -> {
            // Decoding is remembered per byte array, so it runs again only for new bytes. A null
            // bitmap falls back to the unsupported message.
            val bitmap = remember(content.bytes) { decodeBoundedImage(content.bytes) }
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            } else {
                Text("暂不支持查看这项素材")
            }
        }
        is IdeaMediaContent.RemoteVideo -> {
            val videoView = remember { mutableStateOf<VideoView?>(null) }
            // The factory runs once when the view is created, and playback starts immediately. The
            // view is stored so the effect below can reach it.
            AndroidView(
                factory = { context ->
                    VideoView(context).apply {
                        setVideoPath(content.url)
                        start()
                    }.also { videoView.value = it }
                },
                modifier = Modifier.fillMaxSize(),
            )
            // Keyed on the url. The effect receives the state holding the view, not the view
            // itself, because the view only exists after the factory has run.
            DisposableEffect(content.url) { PrivateVideoDisposable(videoView) }
        }
        is IdeaMediaContent.BundledPreview -> Text(content.previewKey)
    }
}
