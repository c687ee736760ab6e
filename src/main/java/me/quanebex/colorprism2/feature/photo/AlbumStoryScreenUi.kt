/*
 * Renders the album story for one photo selection from the view model's state, choosing the items
 * of a lazy column by the current phase. A launched effect keyed to the view model runs
 * observeWaitingState. A disposable effect calls leave() when the screen leaves composition. A
 * second effect calls onOpenProject once the phase is PROJECT_QUEUED and a created project id is
 * present. Taps go back to the view model through advance, answer, confirmSelection, cancel and
 * the two remembered function objects. Each question's draft text and writing mode stay local to
 * QuestionItem, while committed answers come back through state.answers.
 */
package me.quanebex.colorprism2.feature.photo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.quanebex.colorprism2.creation.api.CreationFailure
import me.quanebex.colorprism2.creation.api.Idea
import me.quanebex.colorprism2.creation.api.IdeaId
import me.quanebex.colorprism2.creation.api.IdeaQuestion
import me.quanebex.colorprism2.creation.api.ProjectId
import me.quanebex.colorprism2.photo.api.PhotoSelectionId
import me.quanebex.colorprism2.ui.component.PrismPrimaryButton
import me.quanebex.colorprism2.ui.component.PrismStatusPanel
import me.quanebex.colorprism2.ui.component.PrismTextButton
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

/*
 * The file is not named AlbumStoryScreen.kt: the Compose compiler would then generate a
 * ComposableSingletons$AlbumStoryScreenKt of its own beside the one in
 * ComposableSingletonsAlbumStoryScreen.kt, whose texts this screen shows.
 */

private val AlbumStoryTexts = `ComposableSingletons$AlbumStoryScreenKt`

/**
 * The album story of one selection: understanding, ideas, the chosen idea's questions, then the
 * project and its initial plan. [onBackToPhoto] leaves for the photo screen; [onOpenProject]
 * opens the created project once its initial plan is ready.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumStoryScreen(
    selectionId: PhotoSelectionId,
    ideaId: IdeaId?,
    onBackToPhoto: suspend (CoroutineScope) -> Unit,
    onOpenProject: (ProjectId) -> Unit,
    viewModel: AlbumStoryViewModel = koinInject { parametersOf(selectionId, ideaId) },
) {
    // collectAsState keeps collecting while the screen is composed and does not pause with the
    // lifecycle; each new state value recomposes the screen.
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The project effect below is not restarted when only the callback changes, so it reads the
    // callback through this state and always calls the most recent one.
    val currentOnOpenProject by rememberUpdatedState(onOpenProject)
    // Advances the story for as long as it waits on the server.
    LaunchedEffect(viewModel) { observeWaitingState(viewModel) }
    // Leaving drops the work in flight; a saved planning checkpoint resumes on the next visit.
    DisposableEffect(viewModel) { onDispose { viewModel.leave() } }
    // The id is copied to a local because a delegated property such as state cannot be smart-cast;
    // the local lets the effect pass a non-null ProjectId.
    val createdProjectId = state.createdProjectId
    // Keyed on the phase and the id, so recomposing with the same pair never navigates twice.
    // PROJECT_QUEUED with a null id does nothing; when the id arrives, the key change reruns the
    // effect and opens the project.
    LaunchedEffect(state.phase, createdProjectId) {
        if (state.phase == AlbumStoryPhase.PROJECT_QUEUED && createdProjectId != null) {
            currentOnOpenProject(createdProjectId)
        }
    }
    // onBackToPhoto suspends and receives the launched coroutine's own scope. The coroutine runs
    // in the remembered composition scope, so it is cancelled if the screen leaves composition.
    val backToPhoto: () -> Unit = { scope.launch { onBackToPhoto(this) } }
    // Both function objects are remembered per view model, so the same instances are reused across
    // recompositions.
    val selectIdea = remember(viewModel) { SelectIdeaFunction(viewModel) }
    val showIdeaList = remember(viewModel) { ShowIdeaListFunction(viewModel) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = AlbumStoryTexts.topBarTitle,
                navigationIcon = {
                    IconButton(onClick = backToPhoto, content = AlbumStoryTexts.backToPhotoIcon)
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The status panel appears only for phases where albumStoryProgressStyle gives a
            // style. Its detail is empty outside ERROR and QUESTION_ERROR, because
            // albumStoryFailureText returns null there.
            albumStoryProgressStyle(state.phase)?.let { style ->
                item {
                    PrismStatusPanel(
                        pose = style.pose,
                        title = albumStoryPhaseTitle(state.phase),
                        detail = albumStoryFailureText(state).orEmpty(),
                        working = style.working,
                        modifier = Modifier.testTag("album_story_status"),
                    )
                }
            }
            // Only these phases add their own items. Every other phase shows just the status panel
            // and, where allowed, the cancel button.
            when (state.phase) {
                AlbumStoryPhase.IDEA_LIST -> {
                    item(content = AlbumStoryTexts.ideaListHeaderItem)
                    // Lazy lists throw on duplicate keys, so each idea id value must be unique
                    // within state.ideas.
                    val content = IdeaListItemContent(state.ideas) { idea -> selectIdea(idea.id) }
                    items(state.ideas.size, key = { index -> state.ideas[index].id.value }) { index ->
                        content(this, index)
                    }
                }
                AlbumStoryPhase.ANSWERING -> {
                    // If no idea matches selectedIdeaId, or it is null, the answering phase adds
                    // nothing but the cancel button.
                    val idea = state.ideas.firstOrNull { it.id == state.selectedIdeaId }
                    if (idea != null) answeringItems(idea, state.answers, viewModel, showIdeaList, scope)
                }
                // Retrying a question failure goes through the same advance() as the general
                // retry. Going back to the ideas is always offered here.
                AlbumStoryPhase.QUESTION_ERROR -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PrismPrimaryButton(
                            onClick = { scope.launch { viewModel.advance() } },
                            modifier = Modifier.fillMaxWidth().testTag("album_story_retry"),
                        ) { Text("重新获取问题") }
                        PrismTextButton(onClick = showIdeaList, content = AlbumStoryTexts.questionErrorBackToIdeasButtonContent)
                    }
                }
                AlbumStoryPhase.ERROR -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PrismPrimaryButton(
                            onClick = { scope.launch { viewModel.advance() } },
                            modifier = Modifier.fillMaxWidth().testTag("album_story_retry"),
                        ) { Text("重试") }
                        // Going back is offered only when there are ideas to return to; otherwise
                        // the list would be empty.
                        if (state.ideas.isNotEmpty()) {
                            PrismTextButton(onClick = showIdeaList, content = AlbumStoryTexts.errorBackToIdeasButtonContent)
                        }
                    }
                }
                // Returning is the only action after canceling, because the cancel button below is
                // hidden in this phase.
                AlbumStoryPhase.CANCELED -> item {
                    PrismPrimaryButton(onClick = backToPhoto, modifier = Modifier.fillMaxWidth()) {
                        Text("返回素材页")
                    }
                }
                else -> Unit
            }
            // The cancel button is hidden once the project is queued, while canceling and after
            // canceling. Every other phase shows it, including both error phases.
            if (state.phase !in setOf(AlbumStoryPhase.PROJECT_QUEUED, AlbumStoryPhase.CANCELING, AlbumStoryPhase.CANCELED)) {
                item {
                    PrismTextButton(
                        onClick = { scope.launch { viewModel.cancel() } },
                        modifier = Modifier.testTag("album_story_cancel"),
                    ) { Text("放弃这次故事") }
                }
            }
        }
    }
}

/** The chosen idea, its questions with their options, and the button that starts the project. */
private fun LazyListScope.answeringItems(
    idea: Idea,
    answers: Map<String, String>,
    viewModel: AlbumStoryViewModel,
    showIdeaList: () -> Unit,
    scope: CoroutineScope,
) {
    // The header item carries no key, so it is identified by its position in the list.
    item {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            PrismTextButton(onClick = showIdeaList, content = AlbumStoryTexts.answeringBackToIdeasButtonContent)
            Text(idea.title, style = MaterialTheme.typography.headlineSmall)
            Text(idea.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Each question adds an unkeyed divider and then an item keyed by its id, so question ids must
    // not repeat within a set.
    idea.questionSet.forEach { question ->
        item(content = AlbumStoryTexts.questionDividerItem)
        item(key = "question-${question.id}") {
            // A null from the answers map means unanswered. Every chip tap, custom answer or skip
            // is reported to the view model rather than kept locally.
            QuestionItem(question, answers[question.id]) { value -> viewModel.answer(question.id, value) }
        }
    }
    item {
        PrismPrimaryButton(
            onClick = { scope.launch { viewModel.confirmSelection() } },
            enabled = idea.questionSet.all { it.skippable || !answers[it.id].isNullOrBlank() },
            modifier = Modifier.fillMaxWidth().testTag("album_story_confirm"),
            content = AlbumStoryTexts.startWithIdeaButtonContent,
        )
    }
}

/** One question: its options, a free answer where allowed, and a skip where allowed. */
@Composable
private fun QuestionItem(question: IdeaQuestion, answer: String?, onAnswer: (String) -> Unit) {
    // Both values are keyed by question id, so they reset when this slot shows another question.
    // The draft is seeded from the answer only when first remembered and does not follow later
    // answer changes.
    var writing by remember(question.id) { mutableStateOf(false) }
    var draft by remember(question.id) { mutableStateOf(answer.orEmpty()) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(question.prompt, style = MaterialTheme.typography.titleMedium)
        if (writing) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth().testTag("custom_answer_${question.id}"),
                label = AlbumStoryTexts.customAnswerFieldLabel,
                supportingText = AlbumStoryTexts.customAnswerSupportingText,
            )
            // The draft is committed as typed, even when blank. A blank answer still blocks
            // confirming unless the question is skippable.
            PrismPrimaryButton(
                onClick = {
                    onAnswer(draft)
                    writing = false
                },
                content = AlbumStoryTexts.useCustomAnswerButtonContent,
            )
            // Leaving the text field keeps the draft, so reopening it shows the same text.
            PrismTextButton(onClick = { writing = false }, content = AlbumStoryTexts.backToOptionsButtonContent)
        } else {
            question.options.forEach { option ->
                FilterChip(
                    selected = answer == option,
                    onClick = { onAnswer(option) },
                    label = { Text(option) },
                )
            }
            // An answer that matches no option came from the free text field, so it is shown under
            // the chips.
            if (answer != null && answer !in question.options) {
                Text(answer, style = MaterialTheme.typography.bodyMedium)
            }
            if (question.allowCustom) {
                PrismTextButton(onClick = { writing = true }, content = AlbumStoryTexts.writeCustomAnswerButtonContent)
            }
            if (question.skippable) {
                // Skipping records an empty string, which differs from null in the map. It passes
                // the confirm check only because the question is skippable.
                PrismTextButton(onClick = { onAnswer("") }, content = AlbumStoryTexts.skipQuestionButtonContent)
            }
        }
    }
}

/** One idea of the list; tapping it chooses the idea. */
@Composable
internal fun IdeaChoiceCard(idea: Idea, onSelect: () -> Unit) {
    // The whole card is the tap target, and its test tag carries the idea id value.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("idea_${idea.id.value}")
            .clickable(onClick = onSelect),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(idea.title, style = MaterialTheme.typography.titleMedium)
            Text(idea.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * IDEA_LIST and ANSWERING have no progress title, so they map to an empty string.
 */
private fun albumStoryPhaseTitle(phase: AlbumStoryPhase): String = when (phase) {
    AlbumStoryPhase.WAITING_FOR_UPLOAD -> "等待素材上传完成"
    AlbumStoryPhase.WAITING_FOR_ANALYSIS -> "等待本次素材分析完成"
    AlbumStoryPhase.UNDERSTANDING -> "正在理解这组素材"
    AlbumStoryPhase.GENERATING_IDEAS -> "正在构思故事方向"
    AlbumStoryPhase.LOADING_QUESTIONS -> "正在准备几个问题"
    AlbumStoryPhase.QUESTION_ERROR -> "问题暂时没有准备好"
    AlbumStoryPhase.CONFIRMING -> "正在创建作品"
    AlbumStoryPhase.PROJECT_QUEUED -> "作品已创建，正在打开"
    AlbumStoryPhase.CANCELING -> "正在撤回本次故事"
    AlbumStoryPhase.CANCELED -> "本次故事已放弃"
    AlbumStoryPhase.ERROR -> "这一步没有完成"
    AlbumStoryPhase.IDEA_LIST,
    AlbumStoryPhase.ANSWERING -> ""
}

/** The failure line: the capability gate's reason, the job's own message, or the failure's kind. */
private fun albumStoryFailureText(state: AlbumStoryUiState): String? {
    // Failure text exists only in the two error phases. It is chosen in order: gate reason, then
    // the job's message, then the failure kind. For example, ERROR with a blocked gate shows the
    // gate's reason even when failureMessage is set.
    if (state.phase != AlbumStoryPhase.ERROR && state.phase != AlbumStoryPhase.QUESTION_ERROR) return null
    if (state.capabilityGate != PhotoCapabilityGate.ALLOWED) return state.capabilityGate.message()
    state.failureMessage?.let { return it }
    // An unknown failure and a missing one share the same generic text.
    return when (state.failure) {
        CreationFailure.Offline -> "当前网络不可用，请联网后重试"
        CreationFailure.AuthenticationRequired,
        CreationFailure.IdentityRevoked -> "登录状态已失效，请重新登录"
        is CreationFailure.Conflict,
        is CreationFailure.Rejected -> "故事服务未接受这一步，请稍后重试"
        is CreationFailure.Unknown,
        null -> "故事服务暂时不可用，请稍后重试"
    }
}
